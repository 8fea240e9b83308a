package kd.ssc.hstc.business.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the task tables: task_task holds the tasks in progress, task_taskhistory the finished ones.
 */
public class TaskService {

    private static final TaskService INSTANCE = new TaskService();

    public static TaskService getInstance() {
        return INSTANCE;
    }

    /**
     * Flat rows of the tasks in progress (processing true) or of the finished tasks; never null.
     */
    public DynamicObjectCollection queryTaskData(QFilter[] filters, String selectFields, boolean processing) {
        return QueryServiceHelper.query(processing ? "task_task" : "task_taskhistory", selectFields, filters);
    }
}
