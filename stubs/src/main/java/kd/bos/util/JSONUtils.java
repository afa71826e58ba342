// Stand-in for the platform API, written from this project's callers: JSON text of an object.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
