/*
 * Codes of a sync record's status: a record is saved as "1" while running and ends as "2" or "3".
 */
package kd.ssc.hstc.common.taskdatasync.enums;

/**
 * Sync status of a task data-sync record (hstc_taskdatasyncrecord.syncstatus).
 */
public enum TaskRecordSyncStatusEnum {
    SYNCING("1"), FINISH("2"), FAIL("3");

    private final String value;

    TaskRecordSyncStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or any code other than "2" gives false.
     */
    public static boolean isFinish(String syncstatus) {
        return FINISH.value.equals(syncstatus);
    }
}
