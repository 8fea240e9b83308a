package kd.ssc.hstc.business.repository;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the finished tasks (task_taskhistory).
 */
public class TaskHistoryRepository {

    private static final String TASK_HISTORY = "task_taskhistory";

    private static final TaskHistoryRepository INSTANCE = new TaskHistoryRepository();

    public static TaskHistoryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The flat row of the finished task with that id, or null.
     */
    public DynamicObject queryTaskHistoryData(long id, String selectFields) {
        return queryTaskHistoryData(selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * The first flat row of the finished tasks under the filters, or null.
     */
    public DynamicObject queryTaskHistoryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(TASK_HISTORY, selectFields, filters);
    }

    /**
     * The finished tasks under the filters as a data set of the selected fields, in that order.
     */
    public DataSet getTaskHistoryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(TaskHistoryRepository.class.getName(), TASK_HISTORY, selectFields,
                filters, orderBy);
    }

    public int countTaskHistory(QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(TASK_HISTORY, filters, null, -1).size();
    }
}
