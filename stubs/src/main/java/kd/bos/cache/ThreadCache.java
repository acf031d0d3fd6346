// Stand-in for the platform class kd.bos.cache.ThreadCache: values kept for one request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the current request's thread; cleared when a request ends.
 */
public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
