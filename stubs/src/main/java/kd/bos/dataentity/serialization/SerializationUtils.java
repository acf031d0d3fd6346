// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils, over fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects and back.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
