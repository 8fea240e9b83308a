package kd.ssc.hstc.common;

/**
 * Pool a task is in (task_task.pooltype).
 */
public enum TaskPoolTypeEnum {
    PROCESSING("1"), COMPLETE("2"), TO_BE_DIS("3");

    private final String value;

    TaskPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
