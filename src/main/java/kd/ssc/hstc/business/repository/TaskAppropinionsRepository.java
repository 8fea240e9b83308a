/*
 * Reads common approval opinions as flat query rows from task_appropinions through one shared
 * instance, with the caller choosing fields and filters.
 */
package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The common approval opinions (task_appropinions).
 */
public class TaskAppropinionsRepository {

    /**
     * Created eagerly; the class has no fields, so one instance serves every caller.
     */
    private static final TaskAppropinionsRepository INSTANCE = new TaskAppropinionsRepository();

    public static TaskAppropinionsRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Flat rows under the filters; never null.
     */
    public DynamicObjectCollection getData(String selectFields, QFilter[] filters) {
        // The entity is fixed here, so the filters must name task_appropinions fields.
        return QueryServiceHelper.query("task_appropinions", selectFields, filters);
    }
}
