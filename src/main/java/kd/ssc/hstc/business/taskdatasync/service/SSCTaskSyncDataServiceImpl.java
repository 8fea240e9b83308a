/*
 * Turns one sync request map into a saved hstc_taskdatasyncrecord in the syncing state, then runs
 * it at once through TaskDataSyncBusinessService, which writes the outcome back onto that same
 * record. The reply reports success only when the record ended as finished.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * Records each sync call as a hstc_taskdatasyncrecord row and runs it.
 */
public class SSCTaskSyncDataServiceImpl implements ISSCTaskSyncDataService {

    @Override
    public Map<String, Object> syncData(Map<String, Object> paramMap) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hstc_taskdatasyncrecord");
        record.set("batchnumber", UUID.randomUUID().toString());
        record.set("taskentitynumber", paramMap.get("taskEntityNumber"));
        // Only a Boolean TRUE counts as a full sync; a missing flag or the string "true" gives
        // false.
        record.set("isfullsync", Boolean.TRUE.equals(paramMap.get("isFullSync")));
        record.set("datachangetype", paramMap.get("dataChangeType"));
        Collection<?> idList = (Collection<?>) paramMap.get("idList");
        // The id list is stored as text, e.g. [101, 102] becomes "101,102", which the sync later
        // splits back into longs.
        record.set("idlist", idList == null ? null : idList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        record.set("sendtoservice", paramMap.get("sendToService"));
        record.set("syncstatus", TaskRecordSyncStatusEnum.SYNCING.getValue());
        record.set("retrycount", 0);
        record.set("taskstarttime", new Date());
        // The record is saved in the syncing state before the sync starts, so it exists while the
        // sync is running.
        SaveServiceHelper.save(new DynamicObject[]{record});

        DynamicObject result = new TaskDataSyncBusinessService(record).syncData();
        Map<String, Object> answer = new HashMap<>();
        // success is true only for status "2"; msg is empty after a finished sync and holds the
        // exception message after a failed one.
        answer.put("success", TaskRecordSyncStatusEnum.isFinish(result.getString("syncstatus")));
        answer.put("msg", result.getString("message"));
        return answer;
    }
}
