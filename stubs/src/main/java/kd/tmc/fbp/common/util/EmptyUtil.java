// Stand-in for kd.tmc.fbp.common.util.EmptyUtil, a utility of a sibling module.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness of null, strings, collections, maps and arrays.
 */
public final class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object o) {
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o != null && o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        return o == null;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }
}
