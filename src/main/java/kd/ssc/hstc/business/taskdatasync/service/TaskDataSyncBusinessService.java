/*
 * Carries out the sync that a data-sync record describes and stores the outcome on that record.
 * syncData maps the record's task entity to a configuration column, then calls syncEntity for each
 * configured business whose column is filled. syncEntity either mirrors the whole source table or
 * copies or deletes only the listed ids. For a full sync it first deletes target rows no longer in
 * the source, then copies every source row. copy clones each loaded source row, property by
 * property, into a new target object. A runtime failure stops the loop and marks the record
 * failed, and the record is saved with its end time on both paths.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCache;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCacheFactory;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * Runs the sync that one hstc_taskdatasyncrecord describes: copies the rows of its task entity into
 * every configured business task entity, or removes them for a delete change.
 */
public class TaskDataSyncBusinessService {

    private static final Log LOGGER = LogFactory.getLog(TaskDataSyncBusinessService.class);

    private static final String DATA_CHANGE_DELETE = "delete";

    /**
     * The record is read for its settings and written with the outcome; the caller gets the same
     * object back.
     */
    private final DynamicObject record;

    public TaskDataSyncBusinessService(DynamicObject record) {
        this.record = record;
    }

    /**
     * Runs the sync, saves the record with its outcome (syncstatus, message, taskendtime) and
     * returns it.
     */
    public DynamicObject syncData() {
        try {
            String taskEntityNumber = record.getString("taskentitynumber");
            // task_task reads the taskentity column and task_taskhistory the taskhistoryentity
            // column. Any other number throws here, inside the try, so the record ends as failed
            // with that message.
            String targetField = getTargetField(taskEntityNumber);
            for (DynamicObject config : BizTaskEntityService.getInstance().queryAllDbTable()) {
                String target = config.getString(targetField);
                // Businesses with no target entity for this kind of row are skipped.
                if (StringUtils.isNotEmpty(target)) {
                    // The taskentity column is passed as the key of the full-sync mark, even when
                    // history rows are being synced.
                    syncEntity(taskEntityNumber, target, config.getString("taskentity"));
                }
            }
            record.set("syncstatus", TaskRecordSyncStatusEnum.FINISH.getValue());
            record.set("message", "");
        } catch (RuntimeException e) {
            LOGGER.error("TaskDataSyncBusinessService.syncData error, batchnumber:" + record.getString("batchnumber"), e);
            record.set("syncstatus", TaskRecordSyncStatusEnum.FAIL.getValue());
            record.set("message", e.getMessage());
        }
        record.set("taskendtime", new Date());
        // Reached after success and after a caught failure, so the record leaves the syncing state
        // in both cases.
        SaveServiceHelper.update(record);
        return record;
    }

    private static String getTargetField(String taskEntityNumber) {
        if ("task_task".equals(taskEntityNumber)) {
            return "taskentity";
        }
        if ("task_taskhistory".equals(taskEntityNumber)) {
            return "taskhistoryentity";
        }
        throw new KDBizException("Unknown task entity: " + taskEntityNumber);
    }

    private void syncEntity(String source, String target, String mainEntity) {
        if (record.getBoolean("isfullsync")) {
            // The lists of the business marked here warn that their data is being replaced.
            FullBizTaskAppCache running = FullBizTaskAppCacheFactory.getFullBizTaskAppCache(mainEntity);
            // The mark holds the batch number for up to two hours and is removed in finally, even
            // when the copy fails.
            running.addCache(record.getString("batchnumber"));
            try {
                List<Object> sourceIds = QueryServiceHelper.queryPrimaryKeys(source, null, "", -1);
                // Example: source ids {1, 2, 3} and target ids {2, 3, 9} give stale ids {9}; 9 is
                // deleted, then rows 1, 2 and 3 are copied.
                List<Object> staleIds = QueryServiceHelper.queryPrimaryKeys(target,
                        new QFilter[]{new QFilter("id", "not in", sourceIds)}, "", -1);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(target), staleIds.toArray());
                copy(source, target, sourceIds);
            } finally {
                running.removeCache();
            }
            return;
        }
        // Example: "101,102" becomes [101, 102]. A blank entry or non-numeric text throws
        // NumberFormatException, which fails the record.
        List<Long> ids = Arrays.stream(record.getString("idlist").split(","))
                .map(Long::parseLong).collect(Collectors.toList());
        // Any change type other than "delete", including null, copies the rows.
        if (DATA_CHANGE_DELETE.equals(record.getString("datachangetype"))) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(target), ids.toArray());
        } else {
            copy(source, target, ids);
        }
    }

    private static void copy(String source, String target, List<?> ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(id, source);
            // Ids whose source row no longer exists are skipped rather than failing the sync.
            if (task == null) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(target);
            // Values are copied by property name, so each target row takes the source row's values
            // under the same field names.
            for (IDataEntityProperty property : task.getDynamicObjectType().getProperties()) {
                row.set(property.getName(), task.get(property.getName()));
            }
            rows.add(row);
        }
        // All collected rows are saved in one call after the loop.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
