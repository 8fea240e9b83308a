package kd.ssc.hstc.common.enums;

/**
 * The page a task approval page is opened from (custom param "invoker").
 */
public enum TaskApprovePageInvokerEnum {
    MY_TASK_LIST("mytasklist"),
    TASK_ADMIN_LIST("taskadminlist"),
    SMART_APPROVAL_SIMILAR_BILL("smartapprovalsimilarbill"),
    QUALITY_CHECK_MANAGE_LIST("qualitycheckmanagelist"),
    QUALITY_CHECK_PROGRESS_DETAIL_RPT("qualitycheckprogressdetailrpt");

    private final String value;

    TaskApprovePageInvokerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
