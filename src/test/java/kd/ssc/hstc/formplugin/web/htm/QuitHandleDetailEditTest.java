/*
 * Checks the resignation handling task page opened from the quit cooperation list. openTask saves
 * a bill type, a submit button on bill 710 mapped to donothing_submit, one manual check point and
 * a task. It then opens the page through the person-name link and stores the list and task in
 * fields that the tests read afterwards. Submitting is expected to be refused until the check
 * point is ticked; then it runs the operation on the activity form, moves the task to history with
 * state 8 and sends updateview to the list. If the activity form is closed first, none of that
 * happens.
 */
package kd.ssc.hstc.formplugin.web.htm;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class QuitHandleDetailEditTest {

    private static final String LIST = "hstc_quitcoop_ql";

    private final TaskFixture fixture = new TaskFixture();
    /**
     * Both fields are set by openTask, so it must run before either is read.
     */
    private ListView list;
    private long task;

    /**
     * A resignation handling task of activity 710 (its submit button) with one check point, opened
     * from the person's name in the list.
     */
    private FormView openTask() {
        grant(ME, "task_task", "HSTC_TASK_VIEW");
        DynamicObject billType = save("task_taskbill", "bindbill", save("bos_formmeta", "number", "htm_coophandle",
                "modeltype", "BillFormModel", "bizappid", "htm"));
        DynamicObjectCollection buttons = new DynamicObjectCollection(new ArrayList<>());
        // The button's key is submit, but the operation it triggers is donothing_submit, which is
        // what the activity form records.
        buttons.add(row("buttons", "btnkey", "submit", "btnname", "提交", "opkey", "donothing_submit"));
        save("htm_coophandle", "id", 710L, "buttons", buttons);
        // This is the only check point for this bill type and activity type. The tests tick row 1
        // of entryentity and then expect submission to pass.
        save("task_articheckpoint", "name", "工作已交接", "billtype", billType.getPkValue(), "tasktype", fixture.activityType.getPkValue());
        task = fixture.task(LIST, fixture.activityType, ME, "billtype", billType, "billlongid", 710L);
        list = openList(LIST);
        list.clickHyperLink("htm_coophandle_person_name", task);
        return list.getShownForms().get(0);
    }

    @Test
    void submittingNeedsEveryCheckPointThenFinishesTheTaskAndRefreshesTheList() {
        FormView page = openTask();
        FormView activity = page.getShownForms().get(0);

        // The first submit comes before any tick and produces the tip. Only the second submit,
        // after the tick, runs donothing_submit, and it runs once.
        page.clickItem("act_submit");
        ((CardEntry) page.getControl("entryentity")).clickRow(1);
        page.clickItem("act_submit");

        assertEquals("tip: 请勾选所有人工检查点。", page.getNotifications().get(0));
        assertEquals(Collections.singletonList("donothing_submit"), activity.getInvokedOperations());
        // The finished task is gone from task_task, and its state 8 is read from history instead.
        assertNull(BusinessDataServiceHelper.loadSingle(task, "task_task"));
        assertEquals("8", TaskService.getInstance().getTaskHistory(task, "state").getString("state"));
        assertEquals(Collections.singletonList("updateview"), list.getClientCallBacks());
    }

    @Test
    void aSubmitThatCouldNotRunLeavesTheTaskInProgress() {
        FormView page = openTask();
        // Closing the activity form first means the later submit has nothing to run on. The page
        // stays open, the task stays at 4 with no history, and the list gets no callback.
        page.getShownForms().get(0).close();

        ((CardEntry) page.getControl("entryentity")).clickRow(1);
        page.clickItem("act_submit");

        assertFalse(page.isClosed());
        assertEquals(Arrays.asList("4", null), Arrays.asList(BusinessDataServiceHelper.loadSingle(task, "task_task").get("state"),
                TaskService.getInstance().getTaskHistory(task, "state")));
        assertEquals(Collections.emptyList(), list.getClientCallBacks());
    }
}
