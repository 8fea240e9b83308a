package kd.ssc.hstc.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The task bill types (task_taskbill) and their per-task-type settings (task_taskbill_child,
 * reached through the bill's entry rows of tasktype and childpkid).
 */
public class TaskbillService {

    private static final TaskbillService INSTANCE = new TaskbillService();

    public static TaskbillService getInstance() {
        return INSTANCE;
    }

    /**
     * The task_taskbill_child row for the task's bill type and task type, or null.
     */
    public DynamicObject queryTaskBillChildData(DynamicObject task, String selectFields) {
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(task.getLong("billtype.id"), "task_taskbill");
        if (taskBill == null) {
            return null;
        }
        long taskTypeId = task.getLong("tasktypeid.id");
        for (DynamicObject entry : taskBill.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("tasktype") == taskTypeId) {
                return QueryServiceHelper.queryOne("task_taskbill_child", selectFields,
                        new QFilter[]{new QFilter("id", "=", entry.getLong("childpkid"))});
            }
        }
        return null;
    }
}
