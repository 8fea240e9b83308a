/*
 * Tests for the onboarding task lists: the approval list's caption, link target and status filter
 * values, the remind button on the approval and collect lists, and batch commit on the collaborate
 * list. Each test builds tasks through a TaskFixture and opens the list by its form id. It drives
 * the list with select and clickItem, then checks notifications, shown forms, the parent tree's
 * callbacks, and stored bills or task history.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class OnbrdListsTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * its own fixture.
     */
    private final TaskFixture fixture = new TaskFixture();

    @Test
    void theApprovalListIsCaptionedOpensTasksByNameAndHidesStatusFifty() {
        long task = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME);
        ListView list = openList("hstc_onbrdapprove_ql");

        // The test expects clickHyperLink on the name column to return false; the form the click
        // opens is read back through getShownForms below.
        assertFalse(list.clickHyperLink("hom_onbrdapprove_onboard_name", task));

        assertEquals("信息审核", list.getFormShowParameter().getCaption());
        assertEquals("hstc_taskapprove_acthr", list.getShownForms().get(0).getFormShowParameter().getFormId());
        // Status 50 must be absent from all three places that offer the approval status: the
        // common filter, the scheme filter and the compare items. Each must list exactly 10, 20,
        // 30 and 40 in that order.
        assertEquals(Arrays.asList("10", "20", "30", "40"), ((CommonFilterColumn) list.getFilterColumns(true).get(0))
                .getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("10", "20", "30", "40"), ((SchemeFilterColumn) list.getFilterColumns(false).get(0))
                .getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("10", "20", "30", "40"), list.getCompareItems("hom_onbrdapprove.approvestatus"));
    }

    @Test
    void remindRunsTheNoticeOnTheSelectedTasksBills() {
        Object reject = save("hom_collectapprovereject").getPkValue();
        Object manage = save("hom_collectmanagesub").getPkValue();
        // approving points at a saved reject bill and gone at id 4343, which was never saved.
        // collecting points at a saved manage bill.
        long approving = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME, "billlongid", reject);
        long gone = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME, "billlongid", 4343L);
        long collecting = fixture.task("hstc_onbrdcollect_ql", fixture.activityType, ME, "billlongid", manage);

        ListView approvingList = openList("hstc_onbrdapprove_ql");
        approvingList.select(approving);
        approvingList.clickItem("act_btnnotice");
        // The second click selects both tasks, yet only one more notification is expected: the
        // error for the missing bill, with no second success.
        approvingList.select(approving, gone);
        approvingList.clickItem("act_btnnotice");
        ListView collectingList = openList("hstc_onbrdcollect_ql");
        collectingList.select(collecting);
        // The collect list's remind item has the key act_notice, not the approval list's
        // act_btnnotice.
        collectingList.clickItem("act_notice");

        assertEquals(Arrays.asList("success: 提醒成功",
                "error: donothing_notice: hom_collectapprovereject 4343 does not exist."), approvingList.getNotifications());
        assertEquals(Collections.singletonList("success: 提醒成功"), collectingList.getNotifications());
    }

    @Test
    void batchCommitStopsOnATaskNoLongerHandledElseFinishesTheTasks() {
        Object bill = save("hom_activehandle").getPkValue();
        long open = fixture.task("hstc_onbrdcollaborate_ql", fixture.activityType, ME, "billlongid", bill);
        long done = fixture.task("hstc_onbrdcollaborate_ql", fixture.activityType, ME, "billlongid", bill);
        // done is finished with state 8 before the list opens, so the list holds a task that is no
        // longer in hand.
        TaskService.getInstance().finishTask(done, "8");
        // The node id onbrd given here is what the parent tree receives as a client callback after
        // each commit attempt.
        ListView list = openList("hstc_onbrdcollaborate_ql", "shownodeid", "onbrd");
        FormView tree = (FormView) list.getParentView();

        list.select(open, done);
        list.clickItem("act_commit");
        // The mixed selection stops the whole commit. It shows the tip, refreshes the tree, clears
        // the selection and leaves the bill's lastoperation null, even though open alone was still
        // valid.
        assertEquals(Arrays.asList("tip: 任务已处理或已不存在，请刷新任务列表。"), list.getNotifications());
        assertEquals(Arrays.asList("onbrd"), tree.getClientCallBacks());
        assertTrue(list.getSelectedRows().isEmpty());
        assertNull(BusinessDataServiceHelper.loadSingle(bill, "hom_activehandle").get("lastoperation"));
        list.select(open);
        list.clickItem("act_commit");

        // Index 1, because the tip from the first attempt stays at index 0.
        assertEquals("success: 提交成功", list.getNotifications().get(1));
        assertEquals(Arrays.asList("onbrd", "onbrd"), tree.getClientCallBacks());
        assertEquals("donothing_commit", BusinessDataServiceHelper.loadSingle(bill, "hom_activehandle").get("lastoperation"));
        // After a successful commit the open task is read from history with state 8.
        assertEquals("8", TaskService.getInstance().getTaskHistory(open, "state").getString("state"));
    }
}
