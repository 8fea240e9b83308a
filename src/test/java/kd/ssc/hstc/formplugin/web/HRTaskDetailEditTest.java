/*
 * Drives the HR activity detail page, which embeds an activity's own form for a task and adds that
 * activity's business buttons, pause buttons and check points. Each test builds activity bill
 * types with activity, creates activity-type tasks for them, and opens the page from the transfer
 * list, by form id from a tree parent, or with the admin list's custom params. The opener field
 * keeps whichever parent was used, so a refused open can be checked through its notifications.
 * Only the view right is granted up front. Checks cover the page's custom params, toolbar items,
 * the embedded form's params and status, stored task state and notifications.
 */
package kd.ssc.hstc.formplugin.web;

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

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.common.enums.TaskApprovePageInvokerEnum;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveShowFormHelper;

class HRTaskDetailEditTest {

    private static final String LIST = "hstc_transfer_ql";
    /**
     * Form id set on the parameter when opening by form id.
     */
    private static final String FORM = "hstc_taskapprove_acthr";

    private final TaskFixture fixture = new TaskFixture();
    /**
     * Parent of the last open, set by both open paths.
     */
    private FormView opener;

    HRTaskDetailEditTest() {
        grant(ME, "task_task", "HSTC_TASK_VIEW");
    }

    /**
     * A bill type whose bound bill is the activity form of that app, and the activity's row with
     * its business buttons (key, name, operation).
     */
    private DynamicObject activity(String number, String app, long activityId, String... buttons) {
        // The bill type binds a new form of that number and app.
        DynamicObject billType = save("task_taskbill", "bindbill", save("bos_formmeta", "number", number,
                "modeltype", "BillFormModel", "bizappid", app));
        DynamicObjectCollection rows = new DynamicObjectCollection(new ArrayList<>());
        // Buttons come as triples of key, name and operation, so their count must be a multiple of
        // three.
        for (int i = 0; i < buttons.length; i += 3) {
            rows.add(row("buttons", "btnkey", buttons[i], "btnname", buttons[i + 1], "opkey", buttons[i + 2]));
        }
        // The activity record is saved under the form's own number with the given id; its custom
        // params JSON later reaches the embedded form as onboard=A01.
        save(number, "id", activityId, "customparams", "{\"onboard\":\"A01\"}", "buttons", rows);
        return billType;
    }

    private long task(DynamicObject billType, long activityId, Object... more) {
        // The task is linked to the bill type and the activity id before any extra pairs.
        List<Object> values = new ArrayList<>(Arrays.asList("billtype", billType, "billlongid", activityId));
        values.addAll(Arrays.asList(more));
        return fixture.task(LIST, fixture.activityType, ME, values.toArray());
    }

    private FormView fromList(long taskId) {
        ListView list = openList(LIST);
        list.clickHyperLink("subject", taskId);
        // Kept so a test can read the list's notifications when null comes back.
        opener = list;
        return list.getShownForms().isEmpty() ? null : list.getShownForms().get(0);
    }

    /**
     * Opens the page by its form id from a parent page; null when it refuses to open.
     */
    private FormView byFormId(FormShowParameter parameter) {
        // A tree page is the parent here.
        opener = TaskFixture.tree();
        parameter.setFormId(FORM);
        opener.showForm(parameter);
        return opener.getShownForms().isEmpty() ? null : opener.getShownForms().get(0);
    }

    private FormView byFormId(long taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskid", taskId);
        return byFormId(parameter);
    }

    /**
     * Opens the task as the task administrators' list does.
     */
    private FormView asAdmin(long taskId) {
        FormShowParameter parameter = new FormShowParameter();
        // Custom params of the task administrators' list; the page then opens with no business
        // buttons and the embedded form in view status.
        TaskApproveShowFormHelper.setCustomParam(parameter, taskId, true, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue());
        return byFormId(parameter);
    }

    private static List<Object> buttons(FormView page) {
        // Item keys of the page's toolbar.
        return ((Container) page.getControl("toolbarap")).getItemKeys();
    }

    @Test
    void openingNeedsTheTaskOrTheTaskItBecameAndADetailPlugInMayRefuse() {
        DynamicObject onboarding = activity("hom_onbrdapprove", "hom", 700L);
        long task = task(onboarding, 700L);
        // The task is finished into history with state 8; opening by its old id still works and
        // the page gets the history id.
        DynamicObject done = kd.ssc.hstc.business.service.TaskService.getInstance().finishTask(task, "8");
        long certify = task(activity("htm_certifymanage", "htm", 701L), 701L);

        // An unknown id is refused with a cancel message on the opener.
        assertNull(byFormId(123L));
        assertEquals(Collections.singletonList("cancel: 未找到对应任务数据，请联系管理员。"), opener.getNotifications());
        FormView page = byFormId(task);
        assertEquals(done.getPkValue(), page.getFormShowParameter().getCustomParam("taskid"));
        assertEquals(Arrays.asList(false, 700L, "hom_onbrdapprove", "8"), Arrays.asList(page.getFormShowParameter().getCustomParam("ifProcessing"),
                page.getFormShowParameter().getCustomParam("activityId"), page.getFormShowParameter().getCustomParam("activityNumber"),
                page.getFormShowParameter().getCustomParam("state")));
        // Neither pause button shows for a finished task.
        assertFalse(page.isVisible("tk_pend") || page.isVisible("tk_cancelpend"));
        // A task of the htm_certifymanage activity is refused with its own cancel message.
        assertNull(fromList(certify));
        assertEquals(Collections.singletonList("cancel: 当前任务暂不支持查看详情。"), opener.getNotifications());
    }

    @Test
    void theActivitysFormIsEmbeddedAndItsButtonsJoinTheToolbar() {
        DynamicObject onboarding = activity("htm_quitapply", "htm", 700L, "submit", "提交", "donothing_submit",
                "close", "关闭", "close");
        long task = task(onboarding, 700L);
        long certificate = task(activity("soefam_certificate", "soefam", 702L, "lend", "借出", "lend"), 702L);

        FormView page = fromList(task);
        // Embedded in billcontainer, with the activity's custom params plus its id and showway
        // hstc.
        FormView form = shown(page, "htm_quitapply");
        assertEquals("billcontainer", form.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(Arrays.asList("A01", 700L, "hstc"), Arrays.asList(form.getFormShowParameter().getCustomParam("onboard"),
                form.getFormShowParameter().getCustomParam("id"), form.getFormShowParameter().getCustomParam("showway")));
        // Buttons are keyed act_ plus btnkey; the close button is not added, only submit.
        assertEquals(Collections.singletonList("act_submit"), buttons(page));
        FormView admin = asAdmin(task);
        assertTrue(buttons(admin).isEmpty());
        assertEquals(OperationStatus.VIEW, shown(admin, "htm_quitapply").getFormShowParameter().getStatus());
        FormView certificatePage = fromList(certificate);
        assertEquals(Collections.singletonList("act_lend"), buttons(certificatePage));
        // The flowchart item is hidden on the certificate page but shown on the quit apply one.
        assertFalse(certificatePage.isVisible("viewflowchart"));
        assertTrue(page.isVisible("viewflowchart"));
        // App hlcm0 gives a missing-service error.
        FormView noService = fromList(task(activity("hlcm_contractapplynew", "hlcm0", 704L), 704L));
        assertEquals(Collections.singletonList("error: 专业应用相关服务未找到，请稍后重试。"), noService.getNotifications());
    }

    @Test
    void aBusinessButtonRunsTheOperationOnTheActivityOrThroughTheDetailPlugIns() {
        long task = task(activity("htm_quitapply", "htm", 700L, "submit", "提交", "donothing_submit"), 700L);
        long certificate = task(activity("soefam_certificate", "soefam", 702L, "lend", "借出", "lend"), 702L);

        FormView page = fromList(task);
        // Submit runs donothing_submit on activity 700, stored as its lastoperation.
        page.clickItem("act_submit");
        assertEquals(Collections.singletonList("success: donothing_submit：1条成功"), page.getNotifications());
        assertEquals("donothing_submit", BusinessDataServiceHelper.loadSingle(700L, "htm_quitapply").getString("lastoperation"));
        FormView certificatePage = fromList(certificate);
        // lend is invoked on the embedded certificate form instead, with a plain success message.
        certificatePage.clickItem("act_lend");
        assertEquals(Collections.singletonList("lend"), shown(certificatePage, "soefam_certificate").getInvokedOperations());
        assertEquals(Collections.singletonList("success: 操作成功"), certificatePage.getNotifications());
    }

    @Test
    void pendingAndCancellingFollowTheRightsAndTheTaskState() {
        DynamicObject onboarding = activity("hom_onbrdapprove", "hom", 700L);
        long task = task(onboarding, 700L);
        long reason = (Long) save("task_pendingreason", "name", "等材料").getPkValue();
        save("task_pendingreason", "id", 1950795026489448448L, "name", "自动暂挂");
        DynamicObjectCollection autoReason = new DynamicObjectCollection(Collections.singletonList(
                row("pendingopinions", "fbasedataid", BusinessDataServiceHelper.loadSingle(1950795026489448448L, "task_pendingreason"))));
        // A paused task whose pending reason is the fixed-id one; neither pause button shows for
        // it.
        long autoPended = task(onboarding, 700L, "state", "5", "pendingopinions", autoReason);
        FormView page = fromList(task);
        assertTrue(page.isVisible("tk_pend") && !page.isVisible("tk_cancelpend"));

        page.clickItem("tk_pend");
        // Without the pause right, pausing gives an error.
        assertEquals("error: 无“任务”的“HSTC_TASK_PAUSE”权限，请联系管理员。", page.getNotifications().get(0));
        grant(ME, "task_task", "HSTC_TASK_PAUSE");
        // Cancelling on a running task only tips.
        page.clickItem("tk_cancelpend");
        page.clickItem("tk_pend");
        FormView dialog = shown(page, "task_pendingreasonsel");
        // The reason dialog gets sscid 50; returning ids and a text pauses the task with that text
        // as pendingopinion.
        assertEquals("50", dialog.getFormShowParameter().getCustomParam("sscid"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("pendingids", Collections.singletonList(reason));
        chosen.put("reason", "等候体检报告");
        dialog.returnDataToParent(chosen);
        dialog.close();

        assertEquals(Arrays.asList("tip: 只有暂挂状态的任务才可以取消暂挂。", "success: 暂挂成功。"), page.getNotifications().subList(1, 3));
        DynamicObject paused = BusinessDataServiceHelper.loadSingle(task, "task_task");
        assertEquals(Arrays.asList("5", "等候体检报告"), Arrays.asList(paused.get("state"), paused.get("pendingopinion")));
        assertTrue(!page.isVisible("tk_pend") && page.isVisible("tk_cancelpend"));
        // Cancelling sets state 4 and swaps the buttons back.
        page.clickItem("tk_cancelpend");
        assertEquals("success: 取消暂挂成功。", page.getNotifications().get(3));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(task, "task_task").getString("state"));
        assertTrue(page.isVisible("tk_pend") && !page.isVisible("tk_cancelpend"));
        FormView auto = fromList(autoPended);
        assertFalse(auto.isVisible("tk_pend") || auto.isVisible("tk_cancelpend"));
    }

    @Test
    void closingTheEmbeddedFormClosesTheTaskPageUnlessDetailPlugInsTakeTheCallBack() {
        long task = task(activity("hom_onbrdapprove", "hom", 700L), 700L);
        long certificate = task(activity("soefam_certificate", "soefam", 702L), 702L);

        FormView page = fromList(task);
        // Closing the embedded form closes the page for the onboarding activity but not for the
        // certificate one.
        shown(page, "hom_onbrdapprove").close();
        assertTrue(page.isClosed());
        FormView certificatePage = fromList(certificate);
        shown(certificatePage, "soefam_certificate").close();
        assertFalse(certificatePage.isClosed());
    }

    @Test
    void checkPointsAreReadOnlyForAnAdminAndTheirPanelGoesWhenThereAreNone() {
        DynamicObject onboarding = activity("hom_onbrdapprove", "hom", 700L);
        long task = task(onboarding, 700L);
        save("task_articheckpoint", "name", "核对身份证", "billtype", onboarding.getPkValue(), "tasktype", fixture.activityType.getPkValue());
        long bare = task(activity("hom_onbrdcollect", "hom", 701L), 701L);

        FormView page = fromList(task);
        ((CardEntry) page.getControl("entryentity")).clickRow(1);
        // Clicking the check point row ticks it for the handler but not for an admin, whose entry
        // is disabled.
        assertEquals(true, page.getModel().getValue("checkboxfield", 1));
        assertTrue(page.isVisible("flexpanelap3") && page.isEnabled("entryentity"));
        FormView admin = asAdmin(task);
        ((CardEntry) admin.getControl("entryentity")).clickRow(1);
        assertEquals(false, admin.getModel().getValue("checkboxfield", 1));
        assertFalse(admin.isEnabled("entryentity") || admin.isEnabled("checkboxfield#1"));
        // no check points and no generative-answer prompt: both panels and their area go
        assertFalse(fromList(bare).isVisible("approveop"));
    }
}
