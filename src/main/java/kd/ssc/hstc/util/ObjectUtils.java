package kd.ssc.hstc.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Null-safe conversions of loosely typed values (custom params, cache texts, query cells).
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 0 for null or blank text.
     */
    public static long getLongValOfObject(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return isEmpty(obj) || String.valueOf(obj).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(obj).trim());
    }

    public static int getIntValOfObject(Object obj) {
        return (int) getLongValOfObject(obj);
    }

    /**
     * null for null.
     */
    public static String getStringValOfObject(Object obj) {
        return obj == null ? null : String.valueOf(obj);
    }

    /**
     * True for Boolean true and the text "true" in any case.
     */
    public static boolean getBooleanValOfObject(Object obj) {
        return obj != null && Boolean.parseBoolean(String.valueOf(obj));
    }

    /**
     * The items of a JSON array text, e.g. "[\"4\",\"2\"]" or "[4, 2]".
     */
    public static <T> List<T> getObjectsFromJSONStr(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
