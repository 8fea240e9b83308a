package kd.ssc.hstc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of a task (task_task.state).
 */
public enum TaskStateEnum {
    TO_BE_DIS("1", "待分配"),
    TO_BE_MANUAL_DIS("2", "待手工分配"),
    DIS_EXCEPTION("3", "分配异常"),
    TO_BE_AUDIT("4", "待处理"),
    PAUSE("5", "暂挂"),
    AUDIT_PASSED("6", "审核通过"),
    AUDIT_NOTPASSED("7", "审核不通过"),
    PROCESSED("8", "已处理"),
    TERMINATED("9", "已终止"),
    REUPLOAD_IMAGE("A", "待重新上传影像"),
    TO_BE_TRACKED("B", "待跟踪"),
    CHECKING("C", "质检中"),
    PAUSE_CHECKING("D", "质检暂挂"),
    RECYCLE("E", "已回收"),
    RECTIFYING("F", "整改中"),
    PAUSE_RECTIFYING("G", "整改暂挂"),
    REVIEW("H", "复核中"),
    PAUSE_REVIEW("I", "复核暂挂"),
    QUA_CHECK_COMPLETED("J", "质检完成");

    private final String value;
    private final String name;

    TaskStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The state with that code, or null.
     */
    public static TaskStateEnum getTaskState(String code) {
        return Arrays.stream(values()).filter(s -> s.value.equals(code)).findFirst().orElse(null);
    }

    /**
     * States in which a task may no longer be operated.
     */
    public static boolean isOperLocked(String state) {
        return AUDIT_PASSED.value.equals(state) || AUDIT_NOTPASSED.value.equals(state);
    }

    /**
     * The states of tasks in progress, as a new set that the caller may change.
     */
    public static Set<String> getHandleDoingState() {
        return new HashSet<>(Arrays.asList(TO_BE_AUDIT.value, PAUSE.value));
    }

    public static Collection<String> getDoingState() {
        return getHandleDoingState();
    }

    /**
     * The states in which tasks of those quality judges end: "4" (activity tasks) processed or
     * terminated, "1" (quality checks) check completed, others passed, not passed or terminated.
     */
    public static List<String> getDoneState(Collection<String> qualityJudges) {
        Set<String> states = new HashSet<>();
        for (String judge : qualityJudges) {
            if ("4".equals(judge)) {
                states.addAll(Arrays.asList(PROCESSED.value, TERMINATED.value));
            } else if ("1".equals(judge)) {
                states.add(QUA_CHECK_COMPLETED.value);
            } else {
                states.addAll(Arrays.asList(AUDIT_PASSED.value, AUDIT_NOTPASSED.value, TERMINATED.value));
            }
        }
        return new ArrayList<>(states);
    }
}
