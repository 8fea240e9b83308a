/*
 * Drives the paper and electric signing task lists end to end. Sign rows are saved together with a
 * sign application, tasks are attached to them through billlongid and through a field named after
 * the row's entity, and then list buttons or task-page buttons are clicked. After each click the
 * test reads the task state, taken from the task history when there is one and otherwise from the
 * live task_task row, together with the sign row's lastoperation. The ids counter supplies both
 * sign ids and task ids, and its value also becomes the sign application's signeddate, so rows
 * built later sort later.
 */
package kd.ssc.hstc.formplugin.web.contract;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.TaskFixture;

/**
 * Paper and electric signing tasks: each task stands on a row of its sign list entity (its
 * "billlongid"), which the contract application's stand-in answers from. Ids are as long as the
 * platform's, as the page cache's JSON hands them back.
 */
class ContractSignTest {

    private static final String PAPER = "hlcm_paper_beginlist";
    /**
     * These are activity ids given to sign rows. ELECTRIC_BEGIN is also the id that the list table
     * below pairs with hstc_electricbegin_ql.
     */
    private static final long PAPER_BEGIN = 1373940938556191744L;
    private static final long ELECTRIC_BEGIN = 1374063287922229248L;

    private final TaskFixture fixture = new TaskFixture();
    /**
     * The counter is pre-incremented before each use. The same value is reused as the signeddate
     * millis in sign(), so each new row gets both a fresh id and a later date.
     */
    private long ids = 1_800_000_000_000_000_000L;

    /**
     * JUnit builds a new instance for each test method, so every test starts with ME saved as a
     * superuser and granted HSTC_TASK_VIEW on task_task.
     */
    ContractSignTest() {
        save("bos_user", "id", ME, "superuser", true);
        grant(ME, "task_task", "HSTC_TASK_VIEW");
    }

    /**
     * A row of the sign list entity on the activity, with its sign application and the fields.
     */
    private DynamicObject sign(String entity, long activityId, Object... fields) {
        // Each row gets the next id, activityins 7 and a new sign application named 张三. The
        // caller's fields are appended after these defaults; the ordering test passes signapply a
        // second time to give one row an earlier signeddate.
        List<Object> values = new ArrayList<>(Arrays.asList("id", ++ids, "activity", row("hrcs_activity", "id", activityId),
                "activityins", 7L, "signapply", save("hlcm_signapply", "empname", "张三", "signeddate", new Date(ids))));
        values.addAll(Arrays.asList(fields));
        return save(entity, values.toArray());
    }

    /**
     * A task of the list on the sign row, pending with the current user unless the fields say
     * otherwise.
     */
    private long task(String list, DynamicObject sign, Object... fields) {
        // The task points at the sign row twice: by the row's primary key in billlongid, and by a
        // field named after the row's entity that holds the row itself.
        List<Object> values = new ArrayList<>(Arrays.asList("id", ++ids, "billlongid", sign.getPkValue(),
                sign.getDataEntityType().getName(), sign));
        values.addAll(Arrays.asList(fields));
        return fixture.task(list, fixture.activityType, ME, values.toArray());
    }

    /**
     * Prefers the state recorded in the task history and falls back to the live task_task row only
     * when getTaskHistory returns null.
     */
    private static String state(long taskId) {
        DynamicObject history = TaskService.getInstance().getTaskHistory(taskId, "state");
        return history != null ? history.getString("state")
                : BusinessDataServiceHelper.loadSingle(taskId, "task_task").getString("state");
    }

    /**
     * Reloads the sign row under its own entity name, so the value read is what the signing flow
     * saved, not the test's in-memory copy. Null means no operation was recorded.
     */
    private static String done(DynamicObject sign) {
        return BusinessDataServiceHelper.loadSingle(sign.getPkValue(), sign.getDataEntityType().getName()).getString("lastoperation");
    }

    /**
     * Opens a fresh list, selects the given task ids and clicks one item, then returns the view so
     * notifications and shown forms can be inspected.
     */
    private static ListView click(String list, String item, Object... taskIds) {
        ListView view = openList(list);
        view.select(taskIds);
        view.clickItem(item);
        return view;
    }

    @Test
    void eachSignListShowsTheTasksOfItsStepWithFrozenPersonColumnsInSignedDateOrder() {
        // Activity 555 is registered with bizobj hlcm_papersign_begin, and the table below pairs
        // 555 with the paper begin list. Tasks whose rows sit on PAPER_BEGIN are therefore
        // expected to be left off that list.
        save("hrcs_activity", "id", 555L, "bizobj", row("bos_formmeta", "id", "hlcm_papersign_begin"));
        Object[][] lists = {{"hstc_paperbegin_ql", PAPER, 555L}, {"hstc_papercom_ql", "hlcm_paper_complist", 1373942639405184000L},
                {"hstc_papercheck_ql", "hlcm_paper_checklist", 1373941983432811520L},
                {"hstc_electricbegin_ql", "hlcm_electric_beginlist", 1374063287922229248L},
                {"hstc_electriccsign_ql", "hlcm_electric_csignlist", 1374065204115177472L},
                {"hstc_electriccheck_ql", "hlcm_electric_checklist", 1374067984175368192L}};
        for (Object[] list : lists) {
            String entity = (String) list[1];
            // The later task gets the counter's current value as signeddate, while the sooner one
            // overrides signapply with signeddate 1 ms. The sooner task must sort first even
            // though it is created second.
            long later = task((String) list[0], sign(entity, (Long) list[2]));
            long sooner = task((String) list[0], sign(entity, (Long) list[2], "signapply", save("hlcm_signapply", "signeddate", new Date(1L))));
            // The third task's sign row sits on a different activity: PAPER_BEGIN for the 555
            // entry and 555 for every other entry. It must be filtered out, leaving exactly two
            // rows.
            task((String) list[0], sign(entity, list[2].equals(555L) ? PAPER_BEGIN : 555L));

            ListView view = openList((String) list[0]);

            // The entity name is passed as the assertion message, so a failure names the sign list
            // concerned.
            assertEquals(Arrays.asList(sooner, later), view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()), entity);
            assertTrue(view.isFixed(entity + ".person.headsculpture") && view.isFixed(entity + ".signapply.empname"), entity);
        }
    }

    @Test
    void signingFromAListFinishesTheTasksAsTheContractApplicationAnswers() {
        // The four rows cover three prior outcomes: none recorded (first and the unnamed row),
        // beginsign already done, and terminate.
        DynamicObject first = sign(PAPER, PAPER_BEGIN);
        DynamicObject begun = sign(PAPER, PAPER_BEGIN, "lastoperation", "beginsign");
        DynamicObject stopped = sign(PAPER, PAPER_BEGIN, "lastoperation", "terminate");
        long one = task("hstc_paperbegin_ql", first);
        long two = task("hstc_paperbegin_ql", sign(PAPER, PAPER_BEGIN));
        long again = task("hstc_paperbegin_ql", begun);
        long gone = task("hstc_paperbegin_ql", stopped);

        // Both fresh tasks go in one batch. Both reach state 8, and first's lastoperation becomes
        // beginsign.
        ListView view = click("hstc_paperbegin_ql", "act_beginsign", one, two);
        assertEquals(Arrays.asList("8", "8", "beginsign"), Arrays.asList(state(one), state(two), done(first)));
        // A successful batch clears the selection, so each of the next two clicks acts only on the
        // task selected just before it.
        assertTrue(view.getSelectedRows().isEmpty());
        view.select(again);
        view.clickItem("act_beginsign");
        view.select(gone);
        view.clickItem("act_beginsign");
        // The notifications arrive in click order: a success counting two bills, a tip for the row
        // that was already begun, and an error that names the terminated row's id.
        assertEquals(Arrays.asList("success: beginsign：2张单据成功。", "tip: 所选单据已执行过该操作：beginsign",
                "error: 单据不存在或已终止签署：[" + stopped.getPkValue() + "]"), view.getNotifications());
        // The two refusals leave their tasks differently: the task on the already-begun row stays
        // at 4, while the task on the terminated row ends at 9.
        assertEquals(Arrays.asList("4", "9"), Arrays.asList(state(again), state(gone)));

        // On the electric check list, a row already marked archive is not counted. The batch of
        // two reports one success, and archive is written to the fresh row.
        DynamicObject archived = sign("hlcm_electric_checklist", 1374067984175368192L, "lastoperation", "archive");
        DynamicObject toArchive = sign("hlcm_electric_checklist", 1374067984175368192L);
        long old = task("hstc_electriccheck_ql", archived);
        long fresh = task("hstc_electriccheck_ql", toArchive);
        ListView check = click("hstc_electriccheck_ql", "act_archive", old, fresh);
        assertEquals(Arrays.asList("success: archive：1张单据成功。", "archive"), Arrays.asList(check.getNotifications().get(0), done(toArchive)));
    }

    @Test
    void aBlockedTaskStopsTheBatchWithTheTipOfItsOperationAndValidationErrorsAreShownPerTask() {
        // Each entry holds the list, the sign entity, the button, and the tip expected when the
        // only task selected is in state 5.
        String[][] ops = {{"hstc_paperbegin_ql", PAPER, "act_beginsign", "tip: 只有待处理状态的任务才可以操作发起签署。"},
                {"hstc_papercom_ql", "hlcm_paper_complist", "act_compsign", "tip: 只有待处理状态的任务才可以操作完成签署。"},
                {"hstc_electriccheck_ql", "hlcm_electric_checklist", "act_archive", "tip: 只有待处理状态的任务才可以操作确认归档。"},
                {"hstc_electricbegin_ql", "hlcm_electric_beginlist", "act_stopsign", "tip: 只有待处理状态的任务才可以操作终止签署。"}};
        for (String[] op : ops) {
            DynamicObject sign = sign(op[1], 1L);
            long paused = task(op[0], sign, "state", "5");
            assertEquals(Collections.singletonList(op[3]), click(op[0], op[2], paused).getNotifications());
            // The blocked click must not reach the sign row, so its lastoperation stays null.
            assertNull(done(sign));
        }

        // The fine task is pending, while the other is in state 2 on a row of a different entity.
        // Mixing them gives one error and nothing runs: the fine task stays at 4 and its row gets
        // no lastoperation.
        DynamicObject sign = sign("hlcm_paper_complist", 1L);
        long fine = task("hstc_papercom_ql", sign);
        long unassigned = task("hstc_papercom_ql", sign(PAPER, 1L), "state", "2");
        assertEquals(Collections.singletonList("error: 任务已处理或已不存在，请刷新任务列表。"),
                click("hstc_papercom_ql", "act_compsign", fine, unassigned).getNotifications());
        assertEquals(Arrays.asList("4", null), Arrays.asList(state(fine), done(sign)));
    }

    @Test
    void theSecondStepCallsBackForThePassedRowsAfterTheFormClosesOrTheConfirmIsAnswered() {
        // Only this row carries askform, and clicking compsign shows a form from the list. The
        // sealed row already has compsign.
        DynamicObject asking = sign("hlcm_paper_complist", 1L, "askform", "hlcm_sealchoice");
        long withForm = task("hstc_papercom_ql", asking);
        long sealed = task("hstc_papercom_ql", sign("hlcm_paper_complist", 1L, "lastoperation", "compsign"));
        ListView view = click("hstc_papercom_ql", "act_compsign", withForm, sealed);
        FormView form = view.getShownForms().get(0);
        // The shown form carries showway "hstc" as a custom parameter.
        assertEquals("hstc", form.getFormShowParameter().getCustomParam("showway"));
        // The callback runs once data is returned and the form is closed. Afterwards withForm is
        // at 8, sealed stays at 4, and the page cache no longer holds cache_selectedKeys.
        form.returnDataToParent("ok");
        form.close();
        assertEquals(Arrays.asList("8", "4", "compsign"), Arrays.asList(state(withForm), state(sealed), done(asking)));
        assertNull(view.getPageCache().get("cache_selectedKeys"));

        // askconfirm puts a confirm question on the electric company-sign row before it acts.
        DynamicObject confirming = sign("hlcm_electric_csignlist", 1L, "askconfirm", "确认盖章？");
        long yes = task("hstc_electriccsign_ql", confirming);
        ListView csign = click("hstc_electriccsign_ql", "act_companysign", yes);
        // Answering No leaves the task at 4 and the row without lastoperation. Clicking again asks
        // again, which is why two confirm notifications come before the success, and Yes moves the
        // task to 8.
        csign.answerConfirm(MessageBoxResult.No);
        assertEquals(Arrays.asList("4", null), Arrays.asList(state(yes), done(confirming)));
        csign.clickItem("act_companysign");
        csign.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("confirm: 确认盖章？", "confirm: 确认盖章？", "success: companysign：1张单据成功。"), csign.getNotifications());
        assertEquals("8", state(yes));
    }

    @Test
    void stoppingSigningTakesOneTaskAndTerminatesItWhenTheReasonFormCloses() {
        DynamicObject sign = sign("hlcm_electric_beginlist", 1L, "askform", "hlcm_stopreason");
        long one = task("hstc_electricbegin_ql", sign);
        long two = task("hstc_electricbegin_ql", sign("hlcm_electric_beginlist", 1L));
        // Selecting two tasks is refused with an error, because termination takes exactly one.
        ListView view = click("hstc_electricbegin_ql", "act_stopsign", one, two);
        assertEquals(Collections.singletonList("error: 一次只能终止一条签署，请选择一条需要终止签署的单据。"), view.getNotifications());
        view.select(one);
        view.clickItem("act_stopsign");
        FormView reason = view.getShownForms().get(0);
        // Closing the reason form without returning data leaves the task at 4. Only the second
        // attempt, which returns ok before closing, moves it to 9, and the other task stays at 4.
        reason.close();
        assertEquals("4", state(one));
        view.clickItem("act_stopsign");
        reason = view.getShownForms().get(1);
        reason.returnDataToParent("ok");
        reason.close();
        // Index 1 is read because index 0 holds the earlier multi-select error.
        assertEquals("success: 终止签署成功。", view.getNotifications().get(1));
        assertEquals(Arrays.asList("9", "4"), Arrays.asList(state(one), state(two)));
    }

    @Test
    void beginSigningFindsFinishedTasksOnTheHistoryListOrWhenNoCurrentTaskIsSelected() {
        DynamicObject first = sign("hlcm_electric_beginlist", ELECTRIC_BEGIN);
        // Both tasks sit on the history list with pooltype 2 and state 8, and they appear in
        // creation order in the completed view. Beginning signing from there still succeeds and
        // leaves both states at 8.
        long one = task("hstc_electricbegin_qhl", first, "pooltype", "2", "state", "8");
        long two = task("hstc_electricbegin_qhl", sign("hlcm_electric_beginlist", ELECTRIC_BEGIN), "pooltype", "2", "state", "8");
        assertEquals(Arrays.asList(one, two), openList("hstc_electricbegin_qhl", "showpooltype", "completed").getRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        ListView view = openList("hstc_electricbegin_qhl", "showpooltype", "completed");
        view.select(one, two);
        view.clickItem("act_beginsign");
        assertEquals(Arrays.asList("success: beginsign：2张单据成功。", "beginsign"), Arrays.asList(view.getNotifications().get(0), done(first)));
        assertEquals(Arrays.asList("8", "8"), Arrays.asList(state(one), state(two)));

        // An id with no task behind it on the current list gets a not-found tip.
        assertEquals(Collections.singletonList("tip: 未找到该任务。"), click("hstc_electricbegin_ql", "act_beginsign", 12345L).getNotifications());
    }

    /**
     * The task page of a task on the sign row, opened from its list; the row offers the button.
     */
    private FormView page(String list, DynamicObject sign, String button) {
        // Registers the sign entity as a bill form of app hlcm and wraps it in a task_taskbill.
        // One button whose key, name and operation all equal the given key is stored on both the
        // in-memory row and the saved row. Clicking the subject link of a new task with that bill
        // type then opens the task page.
        DynamicObject billType = save("task_taskbill", "bindbill", save("bos_formmeta", "number",
                sign.getDataEntityType().getName(), "modeltype", "BillFormModel", "bizappid", "hlcm"));
        DynamicObjectCollection buttons = new DynamicObjectCollection(new ArrayList<>());
        buttons.add(row("buttons", "btnkey", button, "btnname", button, "opkey", button));
        sign.set("buttons", buttons);
        save(sign.getDataEntityType().getName(), "id", sign.getPkValue(), "buttons", buttons);
        ListView view = openList(list);
        view.clickHyperLink("subject", task(list, sign, "billtype", billType));
        return view.getShownForms().get(0);
    }

    @Test
    void aSignTaskPageShowsTheSignApplicationReadOnlyAndItsButtonsRunTheSameFlows() {
        // hlcm_signapply is registered as a bill form, so the page can show the sign application
        // named by showform. The first form shown is that application, opened on the row's
        // signapply id in VIEW status.
        save("bos_formmeta", "number", "hlcm_signapply", "modeltype", "BillFormModel", "bizappid", "hlcm");
        DynamicObject sign = sign(PAPER, PAPER_BEGIN, "showform", "hlcm_signapply", "askconfirm", "确认开始签署？");
        FormView page = page("hstc_paperbegin_ql", sign, "beginsign");
        FormView apply = page.getShownForms().get(0);
        assertEquals(Arrays.asList("hlcm_signapply", sign.get("signapply.id"), OperationStatus.VIEW), Arrays.asList(apply.getEntityId(),
                ((BillShowParameter) apply.getFormShowParameter()).getPkId(), apply.getFormShowParameter().getStatus()));
        // The page button runs the same confirm-then-sign flow as the list. The task id comes from
        // the page's taskid parameter, because the task was created inside page().
        page.clickItem("act_beginsign");
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("confirm: 确认开始签署？", "success: beginsign：1张单据成功。"), page.getNotifications());
        long task = (Long) page.getFormShowParameter().getCustomParam("taskid");
        assertEquals(Arrays.asList("8", "beginsign"), Arrays.asList(state(task), done(sign)));
        // Finishing from the page sends updateview to the parent page, which is looked up by its
        // parent page id.
        assertTrue(FormView.page(page.getFormShowParameter().getParentPageId()).getClientCallBacks().contains("updateview"));

        // On the electric company-sign page, the first shown form receives the sign application id
        // as its id parameter. The seal choice form opened by the button is the last one shown,
        // and returning ok then closing it finishes the task.
        DynamicObject seal = sign("hlcm_electric_csignlist", 1374065204115177472L, "askform", "hlcm_sealchoice");
        FormView electric = page("hstc_electriccsign_ql", seal, "companysign");
        assertEquals(seal.get("signapply.id"), electric.getShownForms().get(0).getFormShowParameter().getCustomParam("id"));
        electric.clickItem("act_companysign");
        FormView form = electric.getShownForms().get(electric.getShownForms().size() - 1);
        form.returnDataToParent("ok");
        form.close();
        assertEquals(Arrays.asList("8", "companysign"), Arrays.asList(state((Long) electric.getFormShowParameter().getCustomParam("taskid")), done(seal)));
    }
}
