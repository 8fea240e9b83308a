/*
 * Checks the schedule that removes task data sync records by the age of their task start time.
 * Each test starts from an empty DataStore and saves records that started a given number of days
 * ago. Then it runs the schedule with a "day" parameter or without one and counts the primary keys
 * that are left.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CleanTaskSyncDataRecordScheduleTest {

    @BeforeEach
    void emptyStore() {
        DataStore.clear();
    }

    /**
     * Saves one sync record whose taskstarttime is daysAgo days before now and returns its
     * generated key.
     */
    private static Object record(int daysAgo) {
        DynamicObject row = new DynamicObject("hstc_taskdatasyncrecord");
        row.set("taskstarttime", DateUtils.addDays(new Date(), -daysAgo));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getPkValue();
    }

    @Test
    void deletesRecordsOlderThanSevenDaysByDefaultInPagesUntilNoneIsLeftAndANonNumericDayDeletesNothing() {
        // 1001 old rows are more than a thousand, so the delete has to go past a first page before
        // none are left.
        for (int i = 0; i < 1001; i++) {
            record(8);
        }
        Object recent = record(6);

        // A "day" value that is not a number must throw before anything is removed. That is why
        // all 1001 + 1 = 1002 rows are still counted afterwards.
        assertThrows(NumberFormatException.class, () -> new CleanTaskSyncDataRecordSchedule()
                .execute(RequestContext.get(), Collections.singletonMap("day", "abc")));
        assertEquals(1002, QueryServiceHelper.queryPrimaryKeys("hstc_taskdatasyncrecord", null, "", -1).size());

        // With no "day" parameter the default of seven days applies: the eight-day-old rows go and
        // the six-day-old record alone stays.
        new CleanTaskSyncDataRecordSchedule().execute(RequestContext.get(), Collections.emptyMap());

        List<Object> left = QueryServiceHelper.queryPrimaryKeys("hstc_taskdatasyncrecord", null, "", -1);
        assertEquals(Collections.singletonList(recent), left);
    }
}
