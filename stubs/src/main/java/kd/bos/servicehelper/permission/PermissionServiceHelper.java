// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: answers from the data's perms.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.stub.Store;

/**
 * Permissions of a user: the permission items and the orgs of the user's entry in {@code perms}.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return list(userId, "items").contains(permItemId);
    }

    public static List<Long> getAllPermOrgs(long userId, String appId) {
        List<Long> orgs = new ArrayList<>();
        for (Object org : list(userId, "orgs")) {
            orgs.add(Store.toLong(org));
        }
        return orgs;
    }

    private static Collection<?> list(long userId, String key) {
        Object v = Store.perms(userId).get(key);
        return v instanceof Collection ? (Collection<?>) v : Collections.emptyList();
    }
}
