package kd.ssc.hstc.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Task levels (task_tasklevel: createorg, priority; a lower priority is more urgent).
 */
public class TaskLevelService {

    private static final TaskLevelService INSTANCE = new TaskLevelService();

    public static TaskLevelService getInstance() {
        return INSTANCE;
    }

    /**
     * The most urgent (smallest) priority among the levels of the centre; Integer.MAX_VALUE when
     * the centre has none.
     */
    public int getMinPriority(long sscId) {
        int min = Integer.MAX_VALUE;
        for (DynamicObject level : QueryServiceHelper.query("task_tasklevel", "priority",
                new QFilter[]{new QFilter("createorg", "=", sscId)})) {
            min = Math.min(min, level.getInt("priority"));
        }
        return min;
    }
}
