/*
 * Tests for the income-proof task detail page shown through
 * TaskCommonService.getDetailPageParameter. bill saves an hcss_incomeproofhandle bill with a
 * dealStatus custom parameter, entry rows and a fixed button set. task binds a task to it through
 * the shared billType, and open shows the page from a fresh tree, which it keeps in opener. Tests
 * cover refusal of a missing bill, and buttons that follow deal status and pending. They also
 * cover modify and save, firm commit with its checks, issue, resign and remind, and the embedded
 * page's fail or pass result.
 */
package kd.ssc.hstc.formplugin.web.salary;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.formplugin.web.TaskFixture;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;

class IncomeTaskDetailEditTest {

    private static final String BILL = "hcss_incomeproofhandle";

    private final TaskFixture fixture = new TaskFixture();
    /**
     * Built once per test instance: a task_taskbill bound to BILL's metadata in app hcss. Every
     * task made by task() uses it.
     */
    private final DynamicObject billType = save("task_taskbill", "bindbill",
            save("bos_formmeta", "number", BILL, "modeltype", "BillFormModel", "bizappid", "hcss"));
    /**
     * Each open call replaces this tree, so even after open returns null the refusal notification
     * can be read from it.
     */
    private FormView opener;

    /**
     * A bill in the deal status whose entry rows have these check values, with the page's
     * buttons as the income-proof application gives them.
     */
    private static DynamicObject bill(String dealStatus, Boolean... checkValues) {
        List<DynamicObject> buttons = new ArrayList<>();
        // Key and operation pairs. modify, firmcommit and resign keep the key as their operation,
        // save runs saveincomeinfo, issue runs issued and remind runs donothing_remind.
        String[] keys = {"save", "saveincomeinfo", "modify", "modify", "firmcommit", "firmcommit", "issue", "issued",
            "resign", "resign", "remind", "donothing_remind"};
        for (int i = 0; i < keys.length; i += 2) {
            buttons.add(row("buttons", "btnkey", keys[i], "btnname", keys[i], "opkey", keys[i + 1]));
        }
        List<DynamicObject> rows = new ArrayList<>();
        // One entry row per check value, each with an empty description. bill("B", true, false)
        // gives two rows, the second unchecked.
        Arrays.stream(checkValues).forEach(value -> rows.add(row("entryentity", "checkvalue", value, "entdescription", "")));
        // dealStatus is stored as JSON text, e.g. {"dealStatus":"B"} for bill("B").
        return save(BILL, "customparams", "{\"dealStatus\":\"" + dealStatus + "\"}", "issuetype", "1",
                "buttons", new DynamicObjectCollection(buttons), "entryentity", new DynamicObjectCollection(rows));
    }

    private long task(Object billId, Object... more) {
        // Extra field pairs are added after billtype and billlongid; task(id, "state", "5") makes
        // a pended task.
        List<Object> values = new ArrayList<>(Arrays.asList("billtype", billType, "billlongid", billId));
        values.addAll(Arrays.asList(more));
        return fixture.task("hstc_incomeproof_ql", fixture.activityType, ME, values.toArray());
    }

    /**
     * Opens the task page as a task list does; null when it refuses to open.
     */
    private FormView open(long taskId) {
        opener = TaskFixture.tree();
        TaskCommonService.getInstance().getDetailPageParameter(opener, taskId, true);
        return opener.getShownForms().isEmpty() ? null : opener.getShownForms().get(0);
    }

    private static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
    }

    private static String finishedState(long taskId) {
        // A finished task is looked up in task_taskhistory by sourcetaskid; null while no history
        // row exists.
        DynamicObject history = QueryServiceHelper.queryOne("task_taskhistory", "state",
                new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
        return history == null ? null : history.getString("state");
    }

    @Test
    void aGoneBillIsRefusedAndTheButtonsFollowTheDealStatusAndPending() {
        // No bill is saved under 4242, so the page is refused and the opener gets a cancel
        // notification.
        assertNull(open(task(4242L)));
        assertEquals(Collections.singletonList("cancel: 您要读取的收入证明办理数据在系统中不存在，可能已经被删除。"), opener.getNotifications());

        FormView handling = open(task(bill("B").getPkValue()));
        // Status C with state 5 shows save while hiding modify and firm commit. Its embedded bill
        // opens in VIEW status with ifPending "true".
        FormView done = open(task(bill("C").getPkValue(), "state", "5"));

        assertTrue(!handling.isVisible("act_save") && handling.isVisible("act_modify") && handling.isVisible("act_firmcommit"));
        assertTrue(done.isVisible("act_save") && !done.isVisible("act_modify") && !done.isVisible("act_firmcommit"));
        FormShowParameter child = shown(done, BILL).getFormShowParameter();
        assertEquals(Arrays.asList(OperationStatus.VIEW, "true"), Arrays.asList(child.getStatus(), (Object) child.getCustomParam("ifPending")));
        assertNull(shown(handling, BILL).getFormShowParameter().getCustomParam("ifPending"));
    }

    @Test
    void modifyOpensTheEntryAndSaveStoresThePagesValues() {
        DynamicObject bill = bill("B", false);
        FormView page = open(task(bill.getPkValue()));
        FormView child = shown(page, BILL);

        page.clickItem("act_modify");
        // Modify needs HCSS_INCOME_HANDLE; the first click fails with a permission error and the
        // retry after the grant succeeds.
        assertEquals("error: 无“收入证明办理”的“HCSS_INCOME_HANDLE”权限，请联系管理员。", page.getNotifications().get(0));
        grant(ME, BILL, "HCSS_INCOME_HANDLE");
        page.clickItem("act_modify");
        assertTrue(page.isVisible("act_save") && !page.isVisible("act_modify") && !page.isVisible("act_firmcommit"));
        // Keys ending in #0 address row 0 of the entry; modify makes the check column and the
        // row's description editable.
        assertTrue(child.isVisible("checkapprove") && child.isEnabled("entdescription#0"));
        child.getModel().setValue("checkvalue", true, 0);
        page.clickItem("act_save");

        // Index 1, because the permission error stays at index 0.
        assertEquals("success: 暂存成功。", page.getNotifications().get(1));
        assertTrue(stored(bill).getDynamicObjectCollection("entryentity").get(0).getBoolean("checkvalue"));
        assertTrue(!page.isVisible("act_save") && page.isVisible("act_modify") && page.isVisible("act_firmcommit"));
        // After save the page returns to modify and firm commit, and the entry is locked again.
        assertFalse(child.isVisible("checkapprove") || child.isEnabled("checkvalue#0") || child.isEnabled("entdescription#0"));
    }

    @Test
    void firmCommitWaitsForSavedDataAndConfirmsUncheckedRowsBeforeFinishingTheTask() {
        grant(ME, BILL, "HCSS_INCOME_HANDLE");
        DynamicObject bill = bill("B", true, false);
        long task = task(bill.getPkValue());
        FormView edited = open(task);
        // Changing row 1's description without saving makes firm commit stop with the save-first
        // tip.
        shown(edited, BILL).getModel().setValue("entdescription", "工资有误", 1);
        edited.clickItem("act_firmcommit");
        assertEquals(Collections.singletonList("tip: 数据已修改，请先暂存。"), edited.getNotifications());

        // A reopened page starts from the stored bill, whose second row is unchecked. Firm commit
        // therefore asks to confirm row 2 and runs nothing until the answer.
        FormView page = open(task);
        page.clickItem("act_firmcommit");
        assertEquals(Collections.singletonList("confirm: 第2行信息未核对，确定要提交吗？"), page.getNotifications());
        assertNull(stored(bill).get("lastoperation"));
        page.answerConfirm(MessageBoxResult.Yes);

        assertEquals("success: 确认提交成功。", page.getNotifications().get(1));
        // Answering Yes runs firmcommit on the bill and finishes the task with 8.
        assertEquals(Arrays.asList("firmcommit", "8"), Arrays.asList(stored(bill).get("lastoperation"), finishedState(task)));
    }

    @Test
    void issuePreviewsResignRunsWithTheChosenEntityAndOtherButtonsRunTheirOperation() {
        grant(ME, BILL, "HCSS_INCOME_ISSUE");
        DynamicObject bill = bill("C", true);
        FormView page = open(task(bill.getPkValue()));

        page.clickItem("act_issue");
        // Issue opens the preview with the bill's id under the custom parameter id.
        assertEquals(bill.getPkValue(), shown(page, "hcss_incomeproofpreview").getFormShowParameter().getCustomParam("id"));
        page.clickItem("act_resign");
        FormView dialog = shown(page, "hcss_dealresign");
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("isOk", true);
        // The chosen legal entity reaches the resign operation's option as the JSON text
        // {"number":"LE01"}.
        chosen.put("lawentity", Collections.singletonMap("number", "LE01"));
        dialog.returnDataToParent(chosen);
        dialog.close();
        OperateOption option = (OperateOption) stored(bill).get("lastoption");
        assertEquals(Arrays.asList("resign", "{\"number\":\"LE01\"}"), Arrays.asList(stored(bill).get("lastoperation"), option.getVariableValue("lawentity")));
        page.clickItem("act_remind");

        assertEquals(Arrays.asList("success: 离职操作成功。", "success: 操作成功。"), page.getNotifications());
        assertEquals("donothing_remind", stored(bill).get("lastoperation"));
    }

    @Test
    void theEmbeddedPagesFailOrPassFinishesTheTask() {
        long failed = task(bill("B").getPkValue());
        long passed = task(bill("B").getPkValue());
        for (long task : new long[]{failed, passed}) {
            FormView page = open(task);
            FormView child = shown(page, BILL);
            Map<String, Object> result = new HashMap<>();
            // Each task gets its own page. The approvefail result finishes failed with 9, and
            // approvepass finishes passed with 8.
            result.put("opkey", task == failed ? "donothing_approvefail" : "donothing_approvepass");
            result.put("success", true);
            child.returnDataToParent(result);
            child.close();
            assertEquals("success: 操作成功", page.getNotifications().get(0));
        }

        assertEquals(Arrays.asList("9", "8"), Arrays.asList(finishedState(failed), finishedState(passed)));
    }
}
