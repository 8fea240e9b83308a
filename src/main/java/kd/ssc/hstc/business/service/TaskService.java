package kd.ssc.hstc.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;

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
     * One flat task row, or null (also for no id).
     */
    public DynamicObject getTaskById(String selectFields, Long taskId, boolean processing) {
        return taskId == null ? null : QueryServiceHelper.queryOne(taskEntity(processing), selectFields,
                new QFilter[]{new QFilter("id", "=", taskId)});
    }

    public DynamicObject queryTaskById(String selectFields, long taskId, boolean processing) {
        return getTaskById(selectFields, taskId, processing);
    }

    /**
     * One task row as loaded data (the selected fields, references as rows), which may be changed
     * and saved; null when there is none.
     */
    public DynamicObject queryTaskData(long taskId, String selectFields, boolean processing) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskEntity(processing), selectFields,
                new QFilter[]{new QFilter("id", "=", taskId)});
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * The finished task with that id, or else the one that the task in progress of that id became;
     * a flat row, or null.
     */
    public DynamicObject getTaskHistory(long taskId, String selectFields) {
        DynamicObject history = getTaskById(selectFields, taskId, false);
        return history != null ? history : QueryServiceHelper.queryOne(taskEntity(false), selectFields,
                new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
    }

    /**
     * Flat rows of the tasks in progress under the filters, in that order; never null.
     */
    public DynamicObjectCollection queryCollTask(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(TaskService.class.getName(), taskEntity(true), selectFields, filters, orderBy);
    }

    /**
     * The task with the workflow's business key (its bill) and the bill type's external system.
     */
    public DynamicObject queryTaskDataForRealBill(long taskId, boolean processing) {
        return getTaskById("id,billid,procinstid,billtype.externalerp.number", taskId, processing);
    }

    /**
     * The id of the task's bill as the workflow knows it (its business key), or null.
     */
    public String queryRealBillId(Long taskId, boolean processing) {
        DynamicObject task = queryTaskDataForRealBill(taskId, processing);
        return task == null ? null : queryRealBillId(task);
    }

    public String queryRealBillId(DynamicObject task) {
        return task.getString("billid");
    }

    /**
     * Whether the current user handles the task (in progress, or else finished: by its id or the
     * id it had in progress); false when there is no such task.
     */
    public boolean checkIfForCurrentPerson(long taskId) {
        DynamicObject task = getTaskById("personid", taskId, true);
        if (task == null) {
            task = getTaskHistory(taskId, "personid");
        }
        return task != null && task.getLong("personid") == RequestContext.get().getCurrUserId();
    }

    /**
     * Whether the task in progress has been ended by its business (state terminated) while open.
     */
    public boolean isCancelState(Long taskId) {
        DynamicObject task = getTaskById("state", taskId, true);
        return task != null && TaskStateEnum.TERMINATED.getValue().equals(task.getString("state"));
    }

    /**
     * Ends a task in progress: it takes that state, the completed pool and its completion time and
     * moves from task_task to task_taskhistory (sourcetaskid: its id). Returns the finished task,
     * or null when the task is not in progress.
     */
    public DynamicObject finishTask(long taskId, String state) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntity(true));
        if (task == null) {
            return null;
        }
        DynamicObject history = new DynamicObject(taskEntity(false));
        task.getDynamicObjectType().getProperties().forEach(p -> history.set(p.getName(), task.get(p.getName())));
        history.set("id", null);
        history.set("sourcetaskid", taskId);
        history.set("state", state);
        history.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
        history.set("completetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taskEntity(true)), new Object[]{taskId});
        return history;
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

    /**
     * Whether all the tasks are still in progress in a state they may be handled in (waiting or
     * paused); if not, says so on the page.
     */
    public boolean opValidateTaskIsHandlingState(IFormView view, List<Long> taskIds) {
        long handling = queryTaskData(new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("state", "in", TaskStateEnum.getHandleDoingState())}, "id", true).size();
        if (handling < new HashSet<>(taskIds).size()) {
            view.showTipNotification(ResManager.loadKDString("任务已处理或已不存在，请刷新任务列表。",
                    "TaskService_0", "ssc-hstc-formplugin"));
            return false;
        }
        return true;
    }
}
