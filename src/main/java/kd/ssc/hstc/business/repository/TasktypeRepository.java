package kd.ssc.hstc.business.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the task types (task_tasktype).
 */
public class TasktypeRepository {

    private static final TasktypeRepository INSTANCE = new TasktypeRepository();

    public static TasktypeRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Flat rows of the task types with those ids; empty for no ids.
     */
    public DynamicObjectCollection queryTasktypeDatas(List<Long> taskTypeIds, String selectFields) {
        if (taskTypeIds == null || taskTypeIds.isEmpty()) {
            return new DynamicObjectCollection(new ArrayList<>());
        }
        return QueryServiceHelper.query("task_tasktype", selectFields,
                new QFilter[]{new QFilter("id", "in", taskTypeIds)});
    }
}
