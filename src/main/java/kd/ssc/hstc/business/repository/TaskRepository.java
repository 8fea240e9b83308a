package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.hstc.business.service.TaskService;

/**
 * Queries of the tasks in progress (task_task).
 */
public class TaskRepository {

    private static final TaskRepository INSTANCE = new TaskRepository();

    public static TaskRepository getInstance() {
        return INSTANCE;
    }

    /**
     * One flat task row, or null.
     */
    public DynamicObject queryTaskData(long taskId, String selectFields) {
        return TaskService.getInstance().getTaskById(selectFields, taskId, true);
    }
}
