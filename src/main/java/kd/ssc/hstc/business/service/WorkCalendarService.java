package kd.ssc.hstc.business.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the work calendars (task_workcalendar: ssccenter; entry dateentry of date, level "1"
 * centre, "2" group or "3" user, usergroup, user and datetype; sub-entry timeentry of timetype
 * and the morning and afternoon times as "HH:mm").
 */
public class WorkCalendarService {

    private static final WorkCalendarService INSTANCE = new WorkCalendarService();

    public static WorkCalendarService getInstance() {
        return INSTANCE;
    }

    /**
     * One flat row per calendar day and time entry under the filters.
     */
    public DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query("task_workcalendar", selectFields, filters);
    }
}
