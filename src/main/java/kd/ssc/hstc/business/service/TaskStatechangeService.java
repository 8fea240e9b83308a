package kd.ssc.hstc.business.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The state changes of tasks (task_statechange: taskid, the task in progress; operatorid, a user;
 * operation, "3" pause and "4" cancel pause; changetime; message).
 */
public class TaskStatechangeService {

    private static final String STATECHANGE = "task_statechange";

    private static final TaskStatechangeService INSTANCE = new TaskStatechangeService();

    public static TaskStatechangeService getInstance() {
        return INSTANCE;
    }

    /**
     * The pauses and cancelled pauses of a task in progress, or of the task a finished task was,
     * in time order.
     */
    public DynamicObjectCollection queryCollPauserecord(long taskId, boolean processing) {
        if (!processing) {
            DynamicObject history = TaskService.getInstance().getTaskById("sourcetaskid", taskId, false);
            taskId = history == null ? taskId : history.getLong("sourcetaskid");
        }
        return QueryServiceHelper.query(TaskStatechangeService.class.getName(), STATECHANGE,
                "operatorid.id,operatorid.name,operatorid.useropenid,operation,changetime,message",
                new QFilter[]{new QFilter("taskid", "=", taskId), new QFilter("operation", "in", new String[]{"3", "4"})},
                "changetime asc");
    }

    /**
     * Records a change of the task by the current user (by no one for the system).
     */
    public void addStatechange(long taskId, String operation, String message, boolean bySystem) {
        DynamicObject change = new DynamicObject(STATECHANGE);
        change.set("taskid", taskId);
        if (!bySystem) {
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            change.set("operatorid", user == null ? (Object) userId : user);
        }
        change.set("operation", operation);
        change.set("changetime", new Date());
        change.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{change});
    }
}
