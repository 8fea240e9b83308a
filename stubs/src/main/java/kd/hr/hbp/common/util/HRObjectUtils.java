// Stand-in for the HR platform's object helpers, handed on to commons-lang3.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * Null, or an empty text, collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
