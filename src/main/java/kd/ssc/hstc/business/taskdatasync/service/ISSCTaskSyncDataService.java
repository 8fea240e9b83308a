package kd.ssc.hstc.business.taskdatasync.service;

import java.util.Map;

/**
 * The task centre's service that copies task rows into the business task entities.
 */
public interface ISSCTaskSyncDataService {

    /**
     * Syncs taskEntityNumber (task_task or task_taskhistory): all rows when isFullSync is true,
     * else the rows of idList per dataChangeType ("delete" removes them); sendToService is kept on
     * the record. Returns success and msg.
     */
    Map<String, Object> syncData(Map<String, Object> paramMap);
}
