package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the task bill types (task_taskbill).
 */
public class TaskbillRepository {

    private static final TaskbillRepository INSTANCE = new TaskbillRepository();

    public static TaskbillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The flat row of the bill type with that id, or null.
     */
    public DynamicObject queryTaskbillData(Long billTypeId, String selectFields) {
        return queryTaskbillData(selectFields, new QFilter[]{new QFilter("id", "=", billTypeId)});
    }

    /**
     * The first flat row under the filters (one row per entry row when entry fields are selected),
     * or null.
     */
    public DynamicObject queryTaskbillData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne("task_taskbill", selectFields, filters);
    }
}
