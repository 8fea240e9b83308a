package kd.ssc.hstc.business.taskdatasync;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The business task entity configuration (the form of BizTaskEntityEditPlugin): per business, the
 * entities that hold copies of task_task (taskentity) and task_taskhistory (taskhistoryentity) rows.
 */
public class BizTaskEntityService {

    public static final String ENTITY = "hstc_biztaskentity";

    private static final BizTaskEntityService INSTANCE = new BizTaskEntityService();

    public static BizTaskEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * Every configured business task entity; never null.
     */
    public DynamicObjectCollection queryAllDbTable() {
        return QueryServiceHelper.query(ENTITY,
                "id,taskentity,taskhistoryentity", null);
    }
}
