// Stand-in for the platform API, written from this project's callers: one shared in-memory map per application.
package kd.bos.entity.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new IAppCache() {
            private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
