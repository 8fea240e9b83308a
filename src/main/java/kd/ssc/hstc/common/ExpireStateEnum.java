package kd.ssc.hstc.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Expiry state of a task (task_task.expirestate).
 */
public enum ExpireStateEnum {
    NORMAL("1"), OVERDUE("2"), ABOUT_TO_OVERDUE("3");

    private final String value;

    ExpireStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Expiry states a task in progress can have.
     */
    public static Set<String> getHandleDoingExpireState() {
        return new HashSet<>(Arrays.asList(NORMAL.value, OVERDUE.value, ABOUT_TO_OVERDUE.value));
    }

    /**
     * Expiry states a finished task can have: done in time or overdue.
     */
    public static Set<String> getHandleDoneExpireState() {
        return new HashSet<>(Arrays.asList(NORMAL.value, OVERDUE.value));
    }
}
