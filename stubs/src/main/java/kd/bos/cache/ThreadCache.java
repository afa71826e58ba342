// Stand-in for the platform API, written from this project's callers: a per-thread memo for one request; it starts
// empty whenever the thread's request context is another one, so values do not pass from one job to the next.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public final class ThreadCache {
    private static final ThreadLocal<Object[]> CACHE = new ThreadLocal<>();

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        RequestContext context = RequestContext.get();
        Object[] owned = CACHE.get();
        if (owned == null || owned[0] != context) {
            owned = new Object[]{context, new HashMap<String, Object>()};
            CACHE.set(owned);
        }
        Map<String, Object> values = (Map<String, Object>) owned[1];
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    /** The flag of this form changes nothing for a per-thread map. */
    public static <T> T get(String key, Supplier<T> supplier, boolean flag) {
        return get(key, supplier);
    }
}
