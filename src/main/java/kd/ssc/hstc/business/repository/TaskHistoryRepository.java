package kd.ssc.hstc.business.repository;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the finished tasks (task_taskhistory).
 */
public class TaskHistoryRepository {

    private static final String TASK_HISTORY = "task_taskhistory";

    private static final TaskHistoryRepository INSTANCE = new TaskHistoryRepository();

    public static TaskHistoryRepository getInstance() {
        return INSTANCE;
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
