package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the per-task-type settings of the task bill types (task_taskbill_child).
 */
public class TaskbillChildRepository {

    private static final TaskbillChildRepository INSTANCE = new TaskbillChildRepository();

    public static TaskbillChildRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The first flat row under the filters, or null.
     */
    public DynamicObject queryTaskbillChildData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne("task_taskbill_child", selectFields, filters);
    }
}
