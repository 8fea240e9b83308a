/*
 * Static delegates for detail plug-ins: each method hands its argument to the same-named method of
 * kd.ssc.hstc.util.ObjectUtils and returns that result unchanged.
 */
package kd.sdk.ssc.hstc.util;

/**
 * Null-safe conversions for detail plug-ins; the same as kd.ssc.hstc.util.ObjectUtils.
 */
public class ObjectUtils {

    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private ObjectUtils() {
    }

    public static boolean isNotEmpty(Object obj) {
        return kd.ssc.hstc.util.ObjectUtils.isNotEmpty(obj);
    }

    public static long getLongValOfObject(Object obj) {
        return kd.ssc.hstc.util.ObjectUtils.getLongValOfObject(obj);
    }

    public static String getStringValOfObject(Object obj) {
        return kd.ssc.hstc.util.ObjectUtils.getStringValOfObject(obj);
    }

    public static boolean getBooleanValOfObject(Object obj) {
        return kd.ssc.hstc.util.ObjectUtils.getBooleanValOfObject(obj);
    }
}
