package kd.sdk.ssc.hstc.constant;

/**
 * How a business ended the handling of an HR activity task ("operationResultType").
 */
public enum OperationResultType {
    PROCESSED("processed"), TERMINATED("terminated");

    private final String value;

    OperationResultType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
