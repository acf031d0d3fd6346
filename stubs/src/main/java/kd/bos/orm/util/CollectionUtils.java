// Stand-in for the platform class kd.bos.orm.util.CollectionUtils.
package kd.bos.orm.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
