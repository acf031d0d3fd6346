// Stand-in for the platform class kd.bos.data.ParameterHelper: user parameters, kept in memory.
package kd.bos.data;

import kd.bos.stub.Store;

/**
 * A user's own parameters per form and key.
 */
public final class ParameterHelper {

    private ParameterHelper() {
    }

    /** The saved value, or null. */
    public static String getUserCustParameter(long userId, String formId, String key) {
        return Store.userParams().get(userId + "/" + formId + "/" + key);
    }

    public static void saveUserCustParameter(long userId, String formId, String key, String value) {
        Store.userParams().put(userId + "/" + formId + "/" + key, value);
    }
}
