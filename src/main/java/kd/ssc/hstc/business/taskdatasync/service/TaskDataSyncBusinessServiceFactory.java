/*
 * Builds a sync service from a saved data-sync record's id by loading that record, so a recorded
 * sync can be run from its id alone.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the sync service for a recorded sync.
 */
public class TaskDataSyncBusinessServiceFactory {

    private TaskDataSyncBusinessServiceFactory() {
    }

    public static TaskDataSyncBusinessService createServiceByRecordId(Long recordId) {
        return new TaskDataSyncBusinessService(
                BusinessDataServiceHelper.loadSingle(recordId, "hstc_taskdatasyncrecord"));
    }
}
