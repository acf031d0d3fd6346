// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: the data's app parameters.
package kd.bos.servicehelper.parameter;

import kd.bos.stub.Store;

/**
 * App parameters, from {@code params} of the data (the parameters of this code's app).
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object getAppParameter(String appNumber, String key) {
        return Store.param(key);
    }
}
