package kd.ssc.hstc.business.repository;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.business.service.TaskService;

/**
 * Queries of the tasks in progress (task_task).
 */
public class TaskRepository {

    private static final String TASK = "task_task";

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

    /**
     * At most top task rows in that order, with the selected fields (references as whole rows).
     */
    public DynamicObject[] loadTaskData(String selectFields, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(TASK, selectFields, filters, orderBy, top);
    }

    public int countTask(QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(TASK, filters, null, -1).size();
    }

    /**
     * The tasks under the filters as a data set of the selected fields, in that order.
     */
    public DataSet getTaskDataSet(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(TaskRepository.class.getName(), TASK, selectFields, filters, orderBy);
    }
}
