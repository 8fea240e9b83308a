package kd.ssc.hstc.formplugin.web.detail.enums;

/**
 * Kind of the message in a task-centre service result ("msgType"): how a page shows a refusal.
 */
public enum MsgTypeEnum {
    WARN("warn"), ERROR("error"), POP("pop");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
