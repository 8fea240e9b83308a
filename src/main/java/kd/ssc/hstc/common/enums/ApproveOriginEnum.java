package kd.ssc.hstc.common.enums;

/**
 * Where an approval decision comes from ("origin" of the task-centre service calls).
 */
public enum ApproveOriginEnum {
    FORM("form");

    private final String value;

    ApproveOriginEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
