/*
 * Drives the HR approval detail page end to end: each test saves rows, opens a task by clicking
 * its subject link in the transfer list, then acts on the shown page and checks model values,
 * control visibility, notifications, child forms and stored rows. JUnit builds a new instance for
 * each test method, so the constructor runs before every test. It grants the view right to the
 * current user, binds the fixture's bill type to the contract bill form with an external system
 * row, and saves bill 900 and two leaf opinions of center 50. Approve and pause rights are granted
 * only inside the tests that first check their absence. Steps within a test run in order because
 * later checks read state left by earlier clicks and value changes.
 */
package kd.ssc.hstc.formplugin.web;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static kd.ssc.hstc.formplugin.web.TaskFixture.shown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.hstc.formplugin.web.helper.MutexCacheHelper;

class HRTaskApproveDetailEditTest {

    /**
     * The list every test opens tasks from; the same key is also passed to the fixture for each
     * task it creates.
     */
    private static final String LIST = "hstc_transfer_ql";

    /**
     * Tests read and change its billType and approvalType rows; some tests save changed bill type
     * rows again.
     */
    private final TaskFixture fixture = new TaskFixture();
    /**
     * Set by open, so a test can read the list's notifications after the page refused to open.
     */
    private ListView list;

    HRTaskApproveDetailEditTest() {
        grant(ME, "task_task", "HSTC_TASK_VIEW");
        // The bill type is bound to the contract bill form and given an external system numbered
        // KDCC; a later test switches that number to eas to reach a different flowchart form.
        DynamicObject bill = save("bos_formmeta", "number", "hlcm_contractapplynew", "modeltype", "BillFormModel", "bizappid", "hlcm");
        fixture.billType.set("bindbill", bill);
        fixture.billType.set("externalerp", row("task_externalerp", "number", "KDCC"));
        SaveServiceHelper.save(new DynamicObject[]{fixture.billType});
        // Bill 900 is the id the embedded bill is opened with and the business key the workflow,
        // approval record and flowchart checks use.
        save("hlcm_contractapplynew", "id", 900L, "billno", "HT-900");
        // Two displayed leaf opinions of center 50, one per approval operation; the page shows 同意
        // when opened and 资料不全 after the operation group is set to "2".
        save("task_appropinions", "sscid", 50L, "isleaf", "1", "isdisplay", true, "approvaloperation", "0", "opinions", "同意");
        save("task_appropinions", "sscid", 50L, "isleaf", "1", "isdisplay", true, "approvaloperation", "1", "opinions", "资料不全");
    }

    /**
     * An approval-type task handled by the current user; extra field/value pairs such as assignid
     * or receivetime go straight to the fixture.
     */
    private long task(Object... more) {
        return fixture.task(LIST, fixture.approvalType, ME, more);
    }

    /**
     * Opens the task from the list as a person does; null when the page refuses to open.
     */
    private FormView open(long taskId) {
        list = openList(LIST);
        list.clickHyperLink("subject", taskId);
        // Only the first shown form is returned; each call opens a fresh list, so that form is the
        // page just opened.
        return list.getShownForms().isEmpty() ? null : list.getShownForms().get(0);
    }

    /**
     * The data is set before closing so the parent page receives it when the dialog closes.
     */
    private static void close(FormView child, Object returnData) {
        child.returnDataToParent(returnData);
        child.close();
    }

    /**
     * Primary keys in row order, for comparing with expected id lists.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static long id(DynamicObject row) {
        // The cast only suits rows whose primary key is a long.
        return (Long) row.getPkValue();
    }

    /**
     * The selection a list dialog hands back, one row per key in the given order.
     */
    private static ListSelectedRowCollection selected(Object... pkIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(pkIds).forEach(pkId -> rows.add(new ListSelectedRow(pkId)));
        return rows;
    }

    /**
     * Each name becomes a check point of the fixture's bill type and approval type; the page lists
     * them after its select-all row.
     */
    private void checkPoints(String... names) {
        for (String name : names) {
            save("task_articheckpoint", "name", name, "billtype", fixture.billType.getPkValue(), "tasktype", fixture.approvalType.getPkValue());
        }
    }

    /**
     * Row 0 is the select-all row, the rest are check points.
     */
    private static List<Object> checkboxes(FormView page) {
        return page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("checkboxfield")).collect(Collectors.toList());
    }

    @Test
    void openingFillsThePageEmbedsTheBillAndRecordsAndLocksTheTaskUntilClosed() {
        // One task of mine and one of another handler; the other's must be refused.
        long mine = task();
        long others = fixture.task(LIST, fixture.approvalType, OTHER);
        checkPoints("核对身份证");

        FormView page = open(mine);

        assertEquals("同意", page.getModel().getValue("opinion"));
        // Decision items start as 1, 2 and 3.
        assertEquals(Arrays.asList("1", "2", "3"), ((ComboEdit) page.getControl("decisionitem")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("全选", "核对身份证"), page.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("articheckpointname")).collect(Collectors.toList()));
        // Circulation stays hidden while the workflow task has no circulate control, and billbar1
        // while no bill buttons are mapped.
        assertFalse(page.isVisible("btncirculation"));
        assertFalse(page.isVisible("billbar1"));
        // The bill opens in billcontainer with id 900, and gets the center id 50 as text.
        FormView bill = shown(page, "hlcm_contractapplynew");
        assertEquals("billcontainer", bill.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("900", ((BillShowParameter) bill.getFormShowParameter()).getPkId());
        assertEquals("HT-900", bill.getModel().getValue("billno"));
        assertEquals("50", bill.getFormShowParameter().getCustomParam("sscId"));
        assertEquals(String.valueOf(mine), shown(page, "hstc_tkappauditre").getFormShowParameter().getCustomParam("taskid"));
        assertEquals(String.valueOf(mine), shown(page, "hstc_tkappausere").getFormShowParameter().getCustomParam("taskid"));
        // Opening records a mutex entry under the task id; closing the page removes it and closes
        // the embedded bill.
        assertTrue(MutexCacheHelper.containsMutexCache(String.valueOf(mine)));

        page.close();
        assertFalse(MutexCacheHelper.containsMutexCache(String.valueOf(mine)));
        assertTrue(bill.isClosed());

        // Another handler's task is refused and the list shows the cancel message.
        assertNull(open(others));
        assertEquals(Collections.singletonList("cancel: 当前任务处理人已发生变化，不能处理该任务。"), list.getNotifications());
    }

    @Test
    void rejectingOffersTheRelatedDecisionItemsAndTheNodeToRejectTo() {
        // assignid links the task to workflow task 7001, whose reject decisions value is "reject".
        long task = task("assignid", "7001");
        save("wf_task", "id", 7001L, "businesskey", "900", "activityid", "hr", "rejectdecisions", "reject");
        // Two approval records of bill 900; the test expects the reject node to default to the
        // dept record, saved first and with the earlier time, shown as activityname-assignee.
        save("wf_approvalrecord", "businesskey", "900", "activityid", "dept", "activityname", "部门审批", "assignee", "张三", "time", new Date(1000L));
        save("wf_approvalrecord", "businesskey", "900", "activityid", "leader", "activityname", "领导审批", "assignee", "李四", "time", new Date(2000L));
        // Of these three decision items only the first is offered: the second has another value
        // and the third another center.
        DynamicObject reject = save("task_decisionitem", "decisionvalue", "reject", "createorg", 50L);
        save("task_decisionitem", "decisionvalue", "pass", "createorg", 50L);
        save("task_decisionitem", "decisionvalue", "reject", "createorg", 51L);
        FormView page = open(task);
        IDataModel model = page.getModel();

        // Operation group 2 swaps the opinion to 资料不全 and shows the withdrawal and decision item
        // fields.
        model.setValue("operationgroupfield", "2");
        assertEquals("资料不全", model.getValue("opinion"));
        assertTrue(page.isVisible("withdrawal") && page.isVisible("decisionitem") && !page.isVisible("curdecisionitem"));
        // Decision item 2 reveals the current decision item field and makes it required.
        model.setValue("decisionitem", "2");
        BasedataEdit decision = page.getControl("curdecisionitem");
        assertTrue(page.isVisible("curdecisionitem") && ((FieldEdit) decision).isMustInput());
        assertEquals(Collections.singletonList(reject.getPkValue()), ids(decision.openF7()));
        decision.select(reject.getPkValue());
        assertEquals("部门审批-张三", model.getValue("decisionrejection"));

        // The reject-node dialog gets the current node id and decision value; its JSON return sets
        // both the node and the shown text.
        page.click("decisionrejection");
        FormView dialog = shown(page, "task_decisionrejection");
        assertEquals("dept", dialog.getFormShowParameter().getCustomParam("nodeItemId"));
        assertEquals("reject", dialog.getFormShowParameter().getCustomParam("decisionValue"));
        close(dialog, "{\"nodeItemId\":\"leader\",\"nodeShowName\":\"领导审批-李四\"}");
        assertEquals("领导审批-李四", model.getValue("decisionrejection"));

        // Decision item 1 resets the current decision item id to 0 and hides it with the reject
        // node.
        model.setValue("decisionitem", "1");
        assertEquals(0L, model.getValue("curdecisionitem_id"));
        assertFalse(page.isVisible("curdecisionitem") || page.isVisible("decisionrejection"));
        // Group 3 replaces the opinion field with pending reasons.
        model.setValue("operationgroupfield", "3");
        assertTrue(page.isVisible("pendingopinions") && !page.isVisible("opinion"));
    }

    @Test
    void opinionsAndPendingReasonsArePickedFromTheirListsOfTheTaskCentre() {
        long task = task();
        // The test expects only 同意 and 请补充 listed: the other center's opinion, the non-leaf one
        // and 资料不全 are left out, while the displayed flag keeps none of them out.
        save("task_appropinions", "sscid", 50L, "isleaf", "1", "isdisplay", false, "opinions", "请补充");
        save("task_appropinions", "sscid", 51L, "isleaf", "1", "isdisplay", false, "opinions", "别的中心");
        save("task_appropinions", "sscid", 50L, "isleaf", "0", "isdisplay", false, "opinions", "分组");
        // A reason saved with a fixed id; the test expects it neither offered nor preselected
        // though it is enabled and of center 50.
        long auto = id(save("task_pendingreason", "id", 1950795026489448448L, "name", "自动暂挂", "enable", "1", "createorg", 50L));
        long missing = id(save("task_pendingreason", "name", "缺材料", "enable", "1", "createorg", 50L));
        long late = id(save("task_pendingreason", "name", "待回复", "enable", "1", "createorg", 50L));
        save("task_pendingreason", "name", "别的中心", "enable", "1", "createorg", 51L);
        FormView page = open(task);

        page.click("opinion");
        ListView opinions = (ListView) shown(page, "bos_templatetreelistf7");
        assertEquals(Arrays.asList("同意", "请补充"), opinions.getRows().stream().map(r -> r.getString("opinions")).collect(Collectors.toList()));
        // Two selected opinions are numbered one per line in selection order: "1. 同意\n2. 请补充".
        close(opinions, selected(ids(opinions.getRows()).toArray()));
        assertEquals("1. 同意\n2. 请补充", page.getModel().getValue("opinion"));

        page.getModel().setValue("operationgroupfield", "3");
        // The F7 and the pending dialog's list filter give the same two reasons, missing then
        // late.
        assertEquals(Arrays.asList(missing, late), ids(((BasedataEdit) page.getControl("pendingopinions")).openF7()));
        page.click("pendingopinion");
        ListShowParameter pending = (ListShowParameter) shown(page, "task_approvalpending").getFormShowParameter();
        assertEquals(Arrays.asList(missing, late), QueryServiceHelper.queryPrimaryKeys("task_pendingreason",
                new QFilter[]{pending.getListFilterParameter().getFilter()}, null, -1));
        // The dialog returns a map whose pendingids list is shown as names joined by semicolons.
        close(shown(page, "task_approvalpending"), Collections.singletonMap("pendingids", Arrays.asList(missing, late)));
        assertEquals("缺材料;待回复", page.getModel().getValue("pendingopinion"));
        // Reopening the dialog preselects the saved reasons.
        page.click("pendingopinion");
        assertArrayEquals(new Object[]{missing, late}, ((ListShowParameter) shown(page, "task_approvalpending").getFormShowParameter()).getSelectedRows());
        assertFalse(Arrays.asList(((ListShowParameter) shown(page, "task_approvalpending").getFormShowParameter()).getSelectedRows()).contains(auto));
    }

    @Test
    void withdrawalReasonsAreTheEnabledOnesOfTheBillAndTaskTypeJoinedBySemicolons() {
        long task = task();
        Object[] allowed = new Object[3];
        String[] names = {"缺照片", "缺签字", "别的中心", "已停用", "没配置"};
        long[] orgs = {50L, 50L, 51L, 50L, 50L};
        String[] enabled = {"1", "1", "1", "0", "1"};
        long[] reasons = new long[names.length];
        // Five reasons: two usable, one of another center, one disabled, and one left without a
        // link to the bill type and task type because only i below 4 gets a link row.
        for (int i = 0; i < names.length; i++) {
            reasons[i] = id(save("task_withdrawal", "name", names[i], "createorg", orgs[i], "enable", enabled[i]));
            if (i < 4) {
                save("task_withdrawal_re", "billtypeid", fixture.billType.getPkValue(), "tasktypeid", fixture.approvalType.getPkValue(),
                        "withdrawalid", reasons[i], "enable", "1");
            }
        }
        FormView page = open(task);
        // The withdrawal field shows only in operation group 2.
        page.getModel().setValue("operationgroupfield", "2");

        page.click("withdrawal");
        ListView withdrawals = (ListView) shown(page, "bos_listf7");
        // Only the enabled center-50 reasons with a link row are listed.
        assertEquals(Arrays.asList(reasons[0], reasons[1]), ids(withdrawals.getRows()));
        close(withdrawals, selected(reasons[0], reasons[1]));
        assertEquals("缺照片;缺签字", page.getModel().getValue("withdrawal"));
        page.click("withdrawal");
        // Reopening the list preselects the reasons saved in the field.
        assertArrayEquals(new Object[]{reasons[0], reasons[1]}, ((ListShowParameter) shown(page, "bos_listf7").getFormShowParameter()).getSelectedRows());
    }

    @Test
    void theSelectAllRowAndTheCheckPointRowsTickEachOther() {
        long task = task();
        checkPoints("核对身份证", "核对学历");
        FormView page = open(task);
        CardEntry entry = page.getControl("entryentity");

        // Ticking the select-all row and clicking it ticks every check point: [true, true, true].
        page.getModel().setValue("checkboxfield", true, 0);
        entry.clickRow(0);
        assertEquals(Arrays.asList(true, true, true), checkboxes(page));
        // Unticking a check point unticks select-all and leaves the other check point ticked.
        page.getModel().setValue("checkboxfield", false, 2);
        entry.clickRow(2);
        assertEquals(Arrays.asList(false, true, false), checkboxes(page));
        // A further click on row 2 ticks it back; with every check point ticked, select-all
        // follows.
        entry.clickRow(2);
        assertEquals(Arrays.asList(true, true, true), checkboxes(page));
    }

    @Test
    void savingKeepsTheDecisionOnTheTaskAndSavesTheBill() {
        long task = task();
        FormView page = open(task);
        page.getModel().setValue("operationgroupfield", "2");
        page.getModel().setValue("opinion", "缺少附件");
        page.getModel().setValue("innermsg", "已电话联系");

        // Save stores the opinion, inner message and operation group on the task, runs save on the
        // embedded bill and logs the operation.
        page.click("save");

        assertEquals(Collections.singletonList("success: 保存成功。"), page.getNotifications());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(task, "task_task");
        assertEquals(Arrays.asList("缺少附件", "已电话联系", "2"), Arrays.asList(saved.get("apprevalmessage"), saved.get("innermsg"), saved.get("approveop")));
        assertEquals(Collections.singletonList("save"), shown(page, "hlcm_contractapplynew").getInvokedOperations());
        assertEquals("保存", QueryServiceHelper.queryOne("bos_log", "opname", null).getString("opname"));

        // an empty opinion keeps the saved one, a long one is cut to 2000 characters
        page.getModel().setValue("opinion", null);
        page.click("save");
        assertEquals("缺少附件", BusinessDataServiceHelper.loadSingle(task, "task_task").get("apprevalmessage"));
        // 2001 characters go in and 2000 are stored.
        page.getModel().setValue("opinion", String.join("", Collections.nCopies(2001, "长")));
        page.click("save");
        assertEquals(2000, BusinessDataServiceHelper.loadSingle(task, "task_task").getString("apprevalmessage").length());
    }

    @Test
    void submittingNeedsTheRightTheReasonAndTheCheckPointsThenFinishesTheTask() {
        long task = task();
        checkPoints("核对身份证");
        FormView page = open(task);
        // Without the approve right, submit stops with an error naming that right.
        page.click("submit");
        assertEquals("error: 无“任务”的“HSTC_TASK_APPROVE”权限，请联系管理员。", page.getNotifications().get(0));
        grant(ME, "task_task", "HSTC_TASK_APPROVE");
        // With the right, the unticked check point gives its tip; the next submit, in group 2
        // without a reason, gives the reason tip.
        page.click("submit");
        page.getModel().setValue("operationgroupfield", "2");
        page.click("submit");
        assertEquals(Arrays.asList("tip: 请勾选所有人工检查点。", "tip: 请录入“批退原因”。"), page.getNotifications().subList(1, 3));

        // Back in group 1 with select-all ticked, submit closes the page, moves the task to
        // history with state 6 and the default opinion, and records the ticked check point against
        // the history row.
        page.getModel().setValue("operationgroupfield", "1");
        page.getModel().setValue("checkboxfield", true, 0);
        page.click("submit");

        assertTrue(page.isClosed());
        assertNull(BusinessDataServiceHelper.loadSingle(task, "task_task"));
        DynamicObject done = QueryServiceHelper.queryOne("task_taskhistory", "id,state,apprevalmessage",
                new QFilter[]{new QFilter("sourcetaskid", "=", task)});
        assertEquals(Arrays.asList("6", "同意"), Arrays.asList(done.get("state"), done.get("apprevalmessage")));
        assertTrue(QueryServiceHelper.queryOne("task_articheckpointrecord", "articheckpointselected",
                new QFilter[]{new QFilter("taskid", "=", done.get("id"))}).getBoolean("articheckpointselected"));
    }

    @Test
    void submitAndNextOpensMyNextHrTaskInThePageAndNextTaskClosesItWhenThereIsNone() {
        grant(ME, "task_task", "HSTC_TASK_APPROVE");
        // An HR-cloud app for the bill and a type 3 duty record of center 50 are saved for the
        // next-task lookup.
        save("bos_devportal_bizapp", "id", "hlcm", "cloud", "HR");
        save("ssc_dutymanage", "ssccenter", 50L, "centertype", "3");
        // Of the tasks received after first, only next qualifies: one at 1500 belongs to another
        // handler, the other at 1500 is in center 51.
        long first = task("receivetime", new Date(1000L), "qualitysamplelibrary", 0L);
        long next = task("receivetime", new Date(2000L), "qualitysamplelibrary", 0L);
        fixture.task(LIST, fixture.approvalType, OTHER, "receivetime", new Date(1500L), "qualitysamplelibrary", 0L);
        task("receivetime", new Date(1500L), "qualitysamplelibrary", 0L, "sscid", 51L);
        FormView page = open(first);

        // The next task opens as a child page, the first goes to history and the page stays open.
        page.click("submitandnext");

        FormView nextPage = shown(page, "hstc_taskapprove_billhr");
        assertEquals(next, (long) nextPage.getFormShowParameter().getCustomParam("taskid"));
        assertFalse(page.isClosed());
        assertEquals(1, QueryServiceHelper.queryPrimaryKeys("task_taskhistory", null, null, -1).size());
        // With no task left, nexttask gives a tip and a confirm and closes the page.
        nextPage.click("nexttask");
        assertEquals(Arrays.asList("tip: 没有符合规则的待分配任务，不能获取任务。", "confirm: 没有符合规则的待分配任务，不能获取任务。"),
                nextPage.getNotifications());
        assertTrue(nextPage.isClosed());
    }

    @Test
    void cancellingAPauseResumesThePausedTaskAndAddsToItsPauseRecord() {
        grant(ME, "task_task", "HSTC_TASK_PAUSE");
        // A paused task (state 5) with one pause record by the current user.
        long paused = task("state", "5");
        save("task_statechange", "taskid", paused, "operatorid", row("bos_user", "id", ME, "name", "王五"), "operation", "3",
                "changetime", new Date(1000L), "message", "缺材料");
        long running = task();
        FormView page = open(paused);
        // A paused task shows cancel in place of submit.
        assertTrue(page.isVisible("cancelpending") && !page.isVisible("submit"));

        // Cancelling sets state 4, adds a second entry to the pause record control and shows
        // submit again.
        page.click("cancelpending");

        assertEquals(Collections.singletonList("success: 取消暂挂成功。"), page.getNotifications());
        assertEquals("4", BusinessDataServiceHelper.loadSingle(paused, "task_task").getString("state"));
        ApprovalRecord record = shown(page, "hstc_tkappausere").getControl("pauserecordap");
        assertEquals(2, record.getData().size());
        assertTrue(page.isVisible("submit"));
        FormView other = open(running);
        // On a running task cancel only gives a tip.
        other.click("cancelpending");
        assertEquals(Collections.singletonList("tip: 只有暂挂状态的任务才可以取消暂挂"), other.getNotifications());
    }

    @Test
    void nextTaskFlowchartCirculationAndItsLogOpenFromThePage() {
        long task = task("assignid", "7001", "receivetime", new Date(1000L), "qualitysamplelibrary", 0L);
        long next = task("receivetime", new Date(2000L), "qualitysamplelibrary", 0L);
        save("bos_devportal_bizapp", "id", "hlcm", "cloud", "HR");
        save("ssc_dutymanage", "ssccenter", 50L, "centertype", "3");
        // The workflow task's control JSON turns on circulation, so its item is visible.
        save("wf_task", "id", 7001L, "businesskey", "900", "control", "{\"circulate\":\"true\"}");
        FormView page = open(task);
        assertTrue(page.isVisible("btncirculation"));

        page.clickItem("viewflowchart");
        assertEquals("900", shown(page, "wf_flowchart").getFormShowParameter().getCustomParam("businessKey"));
        page.clickItem("btncirculation");
        FormView circulation = shown(page, "task_taskcirculation");
        assertEquals(7001L, (long) circulation.getFormShowParameter().getCustomParam("taskid"));
        // The dialog returns a contact count that the success message repeats.
        close(circulation, 3);
        assertEquals(Collections.singletonList("success: 已成功传阅至3名联系人。"), page.getNotifications());
        page.clickItem("circulatelog");
        assertEquals(7001L, (long) shown(page, "task_taskcirculationlog").getFormShowParameter().getCustomParam("taskId"));
        // nexttask opens next in the same child form submit-and-next uses.
        page.click("nexttask");
        assertEquals(next, (long) shown(page, "hstc_taskapprove_billhr").getFormShowParameter().getCustomParam("taskid"));

        // With the external system number eas, the flowchart item opens the other flowchart form
        // and passes billId.
        fixture.billType.set("externalerp", row("task_externalerp", "number", "eas"));
        SaveServiceHelper.save(new DynamicObject[]{fixture.billType});
        FormView eas = open(next);
        eas.clickItem("viewflowchart");
        assertEquals("900", shown(eas, "task_easflowchart").getFormShowParameter().getCustomParam("billId"));
    }

    @Test
    void theMappedBillButtonsRunTheBillsOwnItemsAndTheOperationAreaFolds() {
        // A visible submit item mapped to opkey submit and a hidden delete item; only the visible
        // one becomes billbar1, titled with the part of its name after the dot.
        DynamicObject child = save("task_taskbill_child", "billattriconfigjson_tag", "[{\"ctrlaptype\":\"BarItemAp\",\"hide\":false,"
                + "\"ctrlapnumber\":\"tbmain.bar_submit\",\"ctrlapname\":\"工具栏.提交\",\"opkey\":\"submit\"},"
                + "{\"ctrlaptype\":\"BarItemAp\",\"hide\":true,\"ctrlapnumber\":\"tbmain.bar_del\",\"ctrlapname\":\"工具栏.删除\"}]");
        // The entry row ties this child config to the approval task type.
        fixture.billType.getDynamicObjectCollection("entryentity").add(row("task_taskbill_entry", "tasktype", fixture.approvalType.getPkValue(),
                "childpkid", child.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{fixture.billType});
        FormView page = open(task());
        assertEquals("提交", String.valueOf(page.getControlMetadata("billbar1").get("text")));
        assertTrue(page.isVisible("billbar1") && !page.isVisible("billbar2"));

        // The click runs submit on the embedded bill and sends a client action from the page.
        page.clickItem("billbar1");

        FormView bill = shown(page, "hlcm_contractapplynew");
        assertEquals(Collections.singletonList("submit"), bill.getInvokedOperations());
        assertTrue(String.valueOf(page.getClientActions()).contains("sendDynamicFormAction"));
        assertFalse(page.isVisible("op_pending"));
        // Unfolding shows the operation area and swaps the fold buttons; folding hides it again.
        page.click("unfoldapproveop");
        assertTrue(page.isVisible("op_pending") && page.isVisible("foldapproveop") && !page.isVisible("unfoldapproveop"));
        page.click("foldapproveop");
        assertFalse(page.isVisible("op_pending"));
    }

    @Test
    void theRecordPagesShowTheBillsApprovalsAndTheTasksPauses() {
        long task = task("procinstid", 8001L);
        save("task_statechange", "taskid", task, "operatorid", save("bos_user", "id", ME, "name", "王五", "picturefield", "/me.png"),
                "operation", "3", "changetime", new Date(1000L), "message", "缺材料");
        FormView page = open(task);

        // The approval record uses bill 900 as business key and gets isPC "true".
        ApprovalRecord approvals = shown(page, "hstc_tkappauditre").getControl("approvalrecordap");
        assertEquals("900", approvals.getBusinessKey());
        assertEquals("true", approvals.getParameters().get("isPC"));
        // Pause entries sit under the children of the first group, each with user name, result
        // name, message and avatar.
        List<Map<String, Object>> pauses = ((ApprovalRecord) shown(page, "hstc_tkappausere").getControl("pauserecordap")).getData();
        @SuppressWarnings("unchecked")
        Map<String, Object> pause = ((List<Map<String, Object>>) pauses.get(0).get("children")).get(0);
        assertEquals(Arrays.asList("王五", "：暂挂", "缺材料", "/me.png"),
                Arrays.asList(pause.get("userName"), pause.get("resultName"), pause.get("message"), pause.get("avatar")));
    }
}
