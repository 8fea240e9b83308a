/*
 * Checks the retry button on the task data sync record list. The retry must act on one selected
 * record that is not finished, rerun its sync from the seeded configuration, bump its retry count
 * on success and then refresh the list. Refused retries only raise a tip.
 */
package kd.ssc.hstc.formplugin.web.tasksync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskDatasyncRecordListPluginTest {

    /**
     * Reopened for each test by openList, so notifications and invoked operations start empty.
     */
    private ListView list;

    /**
     * The configuration maps task_task to hlcm_biztask, and the one task row "first" is what a
     * successful retry copies.
     */
    @BeforeEach
    void openList() {
        DataStore.clear();
        DynamicObject config = new DynamicObject("hstc_biztaskentity");
        config.set("taskentity", "hlcm_biztask");
        DynamicObject task = new DynamicObject("task_task");
        task.set("subject", "first");
        SaveServiceHelper.save(new DynamicObject[]{config, task});
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hstc_taskdatasyncrecord");
        list = ListView.open(parameter);
    }

    /**
     * Saves a full-sync record for the given entity. retrycount starts at 2, so a successful retry
     * shows 3.
     */
    private static Object record(String taskEntityNumber, String syncstatus) {
        DynamicObject record = new DynamicObject("hstc_taskdatasyncrecord");
        record.set("taskentitynumber", taskEntityNumber);
        record.set("isfullsync", true);
        record.set("syncstatus", syncstatus);
        record.set("retrycount", 2);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "hstc_taskdatasyncrecord");
    }

    @Test
    void retryOfAFailedRecordResyncsCountsAndRefreshesAndOneThatFailsAgainKeepsTheCountAndTips() {
        Object id = record("task_task", "3");
        Object unknown = record("task_unknown", "3");
        list.select(id);
        // The hyperlink click lands on the unknown record, but the retry below must still act on
        // the selected id.
        list.clickHyperLink("taskentitynumber", unknown);

        list.clickItem("retry");

        // Success raises the count from 2 to 3, sets syncstatus "2" and copies the one task row.
        assertEquals(3, load(id).getInt("retrycount"));
        assertEquals("2", load(id).getString("syncstatus"));
        assertEquals(1, BusinessDataServiceHelper.load("hlcm_biztask", "subject", null, null, -1).length);
        assertEquals(Collections.singletonList("success: 同步成功"), list.getNotifications());
        assertEquals(Collections.singletonList("refresh"), list.getInvokedOperations());

        list.select(unknown);
        list.clickItem("retry");

        // A failed retry leaves the count at 2 and raises the tip, but the list is still
        // refreshed.
        assertEquals(2, load(unknown).getInt("retrycount"));
        assertEquals("tip: 数据同步失败，请稍后重试。", list.getNotifications().get(1));
        assertEquals(Arrays.asList("refresh", "refresh"), list.getInvokedOperations());
    }

    @Test
    void retryIsRefusedForTwoRowsOrAFinishedRecord() {
        Object finished = record("task_task", "2");
        // Selecting two rows is refused with a tip, and the finished record (status "2") is
        // refused next. Neither click refreshes the list or changes the count.
        list.select(record("task_task", "3"), finished);
        list.clickItem("retry");
        list.select(finished);
        list.clickItem("retry");

        assertEquals(2, load(finished).getInt("retrycount"));
        assertEquals(Arrays.asList("tip: 仅支持单条数据进行操作。", "tip: syncstatus is finish."),
                list.getNotifications());
        assertEquals(Collections.emptyList(), list.getInvokedOperations());
    }
}
