package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The task centre's parameters (task_paramcontrol rows of name and value).
 */
public class TaskParamcontrolRepository {

    private static final TaskParamcontrolRepository INSTANCE = new TaskParamcontrolRepository();

    public static TaskParamcontrolRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the named parameter, or null when it is not set.
     */
    public String getTaskParamByName(String name) {
        DynamicObject param = QueryServiceHelper.queryOne("task_paramcontrol", "value",
                new QFilter[]{new QFilter("name", "=", name)});
        return param == null ? null : param.getString("value");
    }
}
