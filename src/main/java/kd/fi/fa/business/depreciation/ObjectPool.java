package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Thread-safe lazy cache shared by the depreciation threads of one book. Values are kept per type
 * and key; a null loader result is cached as well.
 */
public class ObjectPool<T> {
    private final Map<List<Object>, Optional<T>> pool = new ConcurrentHashMap<>();

    public T get(Object key, String type, Function<Object, ? extends T> loader) {
        List<Object> poolKey = Arrays.asList(type, key);
        Optional<T> value = pool.get(poolKey);
        if (value == null) {
            // Loaded outside the map, so a loader may use the pool itself.
            value = Optional.ofNullable(loader.apply(key));
            Optional<T> old = pool.putIfAbsent(poolKey, value);
            if (old != null) {
                value = old;
            }
        }
        return value.orElse(null);
    }
}
