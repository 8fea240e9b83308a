package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the finished tasks (task_taskhistory).
 */
public class TaskHistoryRepository {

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
        return QueryServiceHelper.queryOne("task_taskhistory", selectFields, filters);
    }
}
