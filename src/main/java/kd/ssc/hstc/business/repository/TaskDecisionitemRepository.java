package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The decision items of rejections (task_decisionitem: decisionvalue, the workflow decision).
 */
public class TaskDecisionitemRepository {

    private static final TaskDecisionitemRepository INSTANCE = new TaskDecisionitemRepository();

    public static TaskDecisionitemRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The decision item with that id, or null.
     */
    public DynamicObject loadDataById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "task_decisionitem");
    }
}
