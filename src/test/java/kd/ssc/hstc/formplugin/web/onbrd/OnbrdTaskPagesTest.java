/*
 * Tests for the onboarding task pages shown through TaskApproveShowFormHelper, covering approval
 * reject, fail and pass, closing, and the collect and collaborate pages. The task helper registers
 * form metadata for the activity and the show form. It then saves both bills under one id with the
 * given status and button rows, and creates a task bound to them. open shows the page from a fresh
 * tree view. Tests click toolbar items, let the embedded business page answer through report, and
 * read the task's state from the live task or its history.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static kd.ssc.hstc.formplugin.web.TaskFixture.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.enums.TaskApprovePageInvokerEnum;
import kd.ssc.hstc.formplugin.web.TaskFixture;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveShowFormHelper;

class OnbrdTaskPagesTest {

    private static final String APPROVE_LIST = "hstc_onbrdapprove_ql";
    /**
     * The show form of every approval task; fail and pass run their operations on the embedded
     * page of this form.
     */
    private static final String SHOWN = "hom_collectapproveing";

    private final TaskFixture fixture = new TaskFixture();

    OnbrdTaskPagesTest() {
        // Granting the view permission in the constructor gives every test the right before any
        // page opens.
        grant(ME, "task_task", "HSTC_TASK_VIEW");
    }

    /**
     * A task of the onboarding activity on its bill (billstatus as given), whose page shows the bill
     * in the show form with the business buttons (key, operation pairs).
     */
    private long task(String activity, String showForm, long billId, String billStatus, String... buttons) {
        // The activity's metadata row is kept because the task's bill type binds to it; the show
        // form gets a row of its own.
        DynamicObject bindBill = save("bos_formmeta", "number", activity, "modeltype", "BillFormModel", "bizappid", "hom");
        save("bos_formmeta", "number", showForm, "modeltype", "BillFormModel", "bizappid", "hom");
        DynamicObjectCollection rows = new DynamicObjectCollection(new ArrayList<>());
        // buttons are read as key and operation pairs, so they must come in even numbers. For
        // example "commit", "donothing_commit" makes one row with btnkey and btnname commit and
        // opkey donothing_commit.
        for (int i = 0; i < buttons.length; i += 2) {
            rows.add(row("buttons", "btnkey", buttons[i], "btnname", buttons[i], "opkey", buttons[i + 1]));
        }
        // The activity bill and the show-form bill share billId and billStatus. When activity
        // equals showForm, as in the collect and collaborate tests, the second save uses the same
        // entity and id as the first.
        save(activity, "id", billId, "showform", showForm, "buttons", rows, "billstatus", billStatus);
        save(showForm, "id", billId, "billstatus", billStatus);
        // The task reaches its bill in two ways: billtype, a task_taskbill bound to the activity
        // metadata, and billlongid, the bill id.
        return fixture.task(APPROVE_LIST, fixture.activityType, ME, "billtype", save("task_taskbill", "bindbill", bindBill),
                "billlongid", billId);
    }

    private long approval(long billId, String billStatus) {
        // Five approval buttons, each running a donothing_ operation; on the page they appear as
        // act_ plus the key, in this order.
        return task("hom_onbrdapprove", SHOWN, billId, billStatus, "reject", "donothing_approvereject", "fail",
                "donothing_approvefail", "pass", "donothing_approvepass", "submit", "donothing_submit", "notice",
                "donothing_notice");
    }

    private static FormView open(long taskId, String invoker) {
        FormView opener = TaskFixture.tree();
        // The page is shown from a fresh tree view; when it refuses to open nothing is shown and
        // null comes back.
        TaskApproveShowFormHelper.showFormToApprove(opener, "hstc_taskapprove_acthr", taskId, true, null, invoker);
        return opener.getShownForms().isEmpty() ? null : opener.getShownForms().get(0);
    }

    private static FormView open(long taskId) {
        return open(taskId, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
    }

    private static List<Object> buttons(FormView page) {
        // Toolbar item keys in display order, used to check which buttons a page keeps.
        return ((Container) page.getControl("toolbarap")).getItemKeys();
    }

    /**
     * The embedded business page closes, reporting that its operation succeeded.
     */
    private static void report(FormView embedded, String opkey) {
        // The task page reads this map as the embedded page's result. The tests show it finishing
        // the task with 9 for donothing_approvefail, and with 8 for approvepass, submit and
        // commit.
        Map<String, Object> result = new HashMap<>();
        result.put("opkey", opkey);
        result.put("success", true);
        embedded.returnDataToParent(result);
        embedded.close();
    }

    private static String state(long taskId) {
        DynamicObject task = TaskService.getInstance().getTaskById("state", taskId, true);
        // Returns the live task's state, or "finished " plus the history state once the task has
        // left the active table. A failed approval, for example, reads "finished 9".
        return task != null ? task.getString("state") : "finished " + TaskService.getInstance().getTaskHistory(taskId, "state")
                .getString("state");
    }

    @Test
    void approvalRejectAutoPendsKeepingTheButtonsAndSubmitCancelsThePend() {
        // A pending reason is saved under this fixed id before the reject runs; the test then
        // expects the task to reach state 5.
        save("task_pendingreason", "id", 1950795026489448448L, "name", "自动暂挂");
        long task = approval(700L, "B");
        ListView list = openList(APPROVE_LIST);
        list.clickHyperLink("hom_onbrdapprove_onboard_name", task);
        FormView page = list.getShownForms().get(0);

        page.clickItem("act_reject");
        FormView dialog = shown(page, "hom_approvereject");
        // The reject dialog is opened with showway hstc.
        assertEquals("hstc", dialog.getFormShowParameter().getCustomParam("showway"));
        // A plain "success" from the reject dialog pends the task. The pend and cancel-pend
        // controls stay hidden and all five buttons remain.
        dialog.returnDataToParent("success");
        dialog.close();
        assertEquals("5", state(task));
        assertFalse(page.isVisible("tk_pend") || page.isVisible("tk_cancelpend"));
        assertEquals(Arrays.asList("act_reject", "act_fail", "act_pass", "act_submit", "act_notice"), buttons(page));
        page.clickItem("act_notice");
        // Submit on the pended task brings it back to state 4.
        page.clickItem("act_submit");

        assertEquals(Arrays.asList("success: 提醒成功", "success: 提交成功"), page.getNotifications());
        assertEquals("4", state(task));
        // Operations run across all forms the page has shown, in order: notice, submit, then
        // close.
        assertEquals(Arrays.asList("donothing_notice", "donothing_submit", "close"), page.getShownForms().stream()
                .flatMap(form -> form.getInvokedOperations().stream()).collect(Collectors.toList()));
    }

    @Test
    void approvalFailAndPassRunOnTheEmbeddedPageWhoseReportFinishesTheTask() {
        long failing = approval(700L, "B");
        long passing = approval(701L, "B");
        // The draft bill has status A, which the reject refuses with an error and without opening
        // its dialog.
        long draft = approval(702L, "A");

        FormView page = open(failing);
        page.clickItem("act_fail");
        FormView embedded = shown(page, SHOWN);
        // Fail opens hom_approvefail from the embedded page, with billid 700 as a custom
        // parameter.
        assertEquals((Object) 700L, shown(embedded, "hom_approvefail").getFormShowParameter().getCustomParam("billid"));
        report(embedded, "donothing_approvefail");
        FormView passPage = open(passing);
        passPage.clickItem("act_pass");
        embedded = shown(passPage, SHOWN);
        // Pass runs donothing_approvepass straight on the embedded page, with no dialog.
        assertEquals(Collections.singletonList("donothing_approvepass"), embedded.getInvokedOperations());
        report(embedded, "donothing_approvepass");
        FormView draftPage = open(draft);
        draftPage.clickItem("act_reject");

        // Only the reported tasks finish: fail with 9 and pass with 8, while the refused draft
        // stays at 4.
        assertEquals(Arrays.asList("finished 9", "finished 8", "4"), Arrays.asList(state(failing), state(passing), state(draft)));
        assertEquals(Collections.singletonList("success: 操作成功"), page.getNotifications());
        assertEquals(Collections.singletonList("success: 操作成功"), passPage.getNotifications());
        assertEquals(Collections.singletonList("error: 只有已提交的入职单据才可以审核。"), draftPage.getNotifications());
        assertNull(shown(draftPage, "hom_approvereject"));
    }

    @Test
    void closingTheApprovalPageClosesTheEmbeddedPageFirst() {
        FormView page = open(approval(700L, "B"));
        FormView embedded = shown(page, SHOWN);

        // Closing the page runs close on the embedded page first; both end closed.
        page.close();

        assertEquals(Collections.singletonList("close"), embedded.getInvokedOperations());
        assertTrue(embedded.isClosed() && page.isClosed());
    }

    @Test
    void collectPageOpensWhereTheOnboardingAppAllowsAndItsSubmitFinishesTheTask() {
        String[] buttons = {"submit", "donothing_submit", "notice", "donothing_notice"};
        // On collect pages the activity is also the show form, with status A and only submit and
        // notice buttons.
        long task = task("hom_onbrdcollect", "hom_onbrdcollect", 710L, "A", buttons);
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(task, "task_task").getDynamicObject("billtype");
        // pended reuses the same bill type and bill 710 but starts in state 5. noBill points at
        // 711, for which no bill is saved.
        long pended = fixture.task(APPROVE_LIST, fixture.activityType, ME, "billtype", billType, "billlongid", 710L, "state", "5");
        long noBill = fixture.task(APPROVE_LIST, fixture.activityType, ME, "billtype", billType, "billlongid", 711L);

        // No bill means no page, the task-admin invoker gets no buttons, and a pended task keeps
        // only notice.
        assertNull(open(noBill));
        assertTrue(buttons(open(task, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue())).isEmpty());
        assertEquals(Collections.singletonList("act_notice"), buttons(open(pended)));
        FormView page = open(task);
        page.clickItem("act_submit");
        FormView embedded = shown(page, "hom_onbrdcollect");
        assertEquals(Collections.singletonList("donothing_submit"), embedded.getInvokedOperations());
        // Reporting the submit finishes the task with 8.
        report(embedded, "donothing_submit");

        assertEquals(Collections.singletonList("success: 提交成功"), page.getNotifications());
        assertEquals("finished 8", state(task));
    }

    @Test
    void collaboratePageCommitsATaskStillInHandOnly() {
        long task = task("hom_activehandle", "hom_activehandle", 720L, "A", "commit", "donothing_commit");
        long taken = task("hom_activehandle", "hom_activehandle", 721L, "A", "commit", "donothing_commit");

        FormView page = open(task);
        page.clickItem("act_commit");
        FormView embedded = shown(page, "hom_activehandle");
        report(embedded, "donothing_commit");
        FormView takenPage = open(taken);
        // taken is finished with 9 after its page opened. Its commit must find the task no longer
        // in hand, show the tip and run no operation on any shown form.
        TaskService.getInstance().finishTask(taken, "9");
        takenPage.clickItem("act_commit");

        assertEquals(Collections.singletonList("donothing_commit"), embedded.getInvokedOperations());
        assertEquals(Collections.singletonList("success: 提交成功"), page.getNotifications());
        assertEquals("finished 8", state(task));
        assertEquals(Collections.singletonList("tip: 任务已处理或已不存在，请刷新任务列表。"), takenPage.getNotifications());
        assertTrue(takenPage.getShownForms().stream().allMatch(form -> form.getInvokedOperations().isEmpty()));
    }
}
