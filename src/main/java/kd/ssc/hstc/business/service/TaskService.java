package kd.ssc.hstc.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the task tables: task_task holds the tasks in progress, task_taskhistory the finished ones.
 */
public class TaskService {

    private static final TaskService INSTANCE = new TaskService();

    public static TaskService getInstance() {
        return INSTANCE;
    }

    private static String taskEntity(boolean processing) {
        return processing ? "task_task" : "task_taskhistory";
    }

    /**
     * Flat rows of the tasks in progress (processing true) or of the finished tasks; never null.
     */
    public DynamicObjectCollection queryTaskData(QFilter[] filters, String selectFields, boolean processing) {
        return QueryServiceHelper.query(taskEntity(processing), selectFields, filters);
    }

    /**
     * Tasks in progress (task_task) with the selected fields; never null.
     */
    public DynamicObject[] queryTask(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(taskEntity(true), selectFields, filters);
    }

    /**
     * Finished tasks (task_taskhistory) with the selected fields; never null.
     */
    public DynamicObject[] queryTaskHistory(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(taskEntity(false), selectFields, filters);
    }

    /**
     * One flat task row, or null.
     */
    public DynamicObject getTaskById(String selectFields, long taskId, boolean processing) {
        return QueryServiceHelper.queryOne(taskEntity(processing), selectFields,
                new QFilter[]{new QFilter("id", "=", taskId)});
    }

    public DynamicObject queryTaskData(long taskId, String selectFields, boolean processing) {
        return getTaskById(selectFields, taskId, processing);
    }

    /**
     * The whole task row (references loaded) that the approval page is opened with, or null.
     */
    public DynamicObject queryTaskDataForShowTaskApprove(Long taskId, boolean processing) {
        return BusinessDataServiceHelper.loadSingle(taskId, taskEntity(processing));
    }

    /**
     * The tasks in progress among those ids whose handler is no longer the current user (value
     * false); empty when all are the user's.
     */
    public Map<Long, Boolean> checkIfForCurrentPerson(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject task : queryTaskData(new QFilter[]{new QFilter("id", "in", taskIds)}, "id,personid", true)) {
            if (task.getLong("personid") != userId) {
                result.put(task.getLong("id"), Boolean.FALSE);
            }
        }
        return result;
    }
}
