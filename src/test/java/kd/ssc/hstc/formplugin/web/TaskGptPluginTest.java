/*
 * Tests the generative-answer panel on the task approval pages. Each test starts from a fixture
 * that signs in user 1, then saves prompt 7001, whose content holds an ${input} placeholder and a
 * superscript note, a form meta row for hlcm_contractapplynew, and an activity task on bill 900.
 * The open helpers pass the task id and an invoker as custom params. openAnswered also replays the
 * first client callback, which fills the answer area. The tests then work the buttons, checkboxes
 * and app-cache switch, and read the answer back from textareafield.
 */
package kd.ssc.hstc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.common.enums.TaskApprovePageInvokerEnum;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveShowFormHelper;

/**
 * The generative-answer panel of the task pages, opened on the HR activity task page of an
 * hlcm_contractapplynew activity; prompt 7001 and the question texts are the combo items of
 * hstc_taskapprove_basehr for that bill (entities.properties).
 */
class TaskGptPluginTest {

    /**
     * Rebuilt before each test; its constructor clears the DataStore, so no rows carry over from
     * one test to the next.
     */
    private TaskFixture fixture;
    /**
     * Kept so that a test can change its content or modifytime and save the same row again.
     */
    private DynamicObject prompt;
    private long taskId;

    @BeforeEach
    void seed() {
        // Must come first: building the fixture clears the store, which would wipe any rows saved
        // before it.
        fixture = new TaskFixture();
        // A modifytime of 1000 ms is the baseline; the app-cache test moves it to 2000 to make
        // cached answers stale.
        prompt = TaskFixture.save("gai_prompt", "id", 7001L, "content", "${input}: see clause 4<sup>[1]</sup>.",
                "modifytime", new Date(1000L));
        TaskFixture.save("bos_formmeta", "number", "hlcm_contractapplynew", "bizappid", "hlcm");
        // Bill row 900 matches the fixture's billid "900" and the billlongid given to the task
        // below.
        TaskFixture.save("hlcm_contractapplynew", "id", 900L);
        // Saved in task_task and copied into hstc_contractapplynew_ql under the same id;
        // billlongid ties it to the bill row above.
        taskId = fixture.task("hstc_contractapplynew_ql", fixture.activityType, TaskFixture.ME, "billlongid", 900L);
    }

    /**
     * Opens the HR activity task page, the page the setup's activity task uses.
     */
    private static FormView open(long taskId, TaskApprovePageInvokerEnum invoker) {
        return open("hstc_taskapprove_acthr", taskId, invoker);
    }

    private static FormView open(String formId, long taskId, TaskApprovePageInvokerEnum invoker) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The invoker sets the view the page opens in; TASK_ADMIN_LIST is the view in which the
        // panel stays hidden.
        TaskApproveShowFormHelper.setCustomParam(parameter, taskId, true, invoker.getValue());
        return FormView.open(parameter);
    }

    /**
     * Opens the page and answers its first client callback as the browser does.
     */
    private FormView openAnswered() {
        FormView view = open(taskId, TaskApprovePageInvokerEnum.MY_TASK_LIST);
        // The first queued callback must be set_gpt_answer_first. Answering it is what fills
        // textareafield, so every test that reads an answer relies on this step.
        assertEquals("set_gpt_answer_first", view.getClientCallBacks().get(0));
        view.clientCallBack("set_gpt_answer_first");
        return view;
    }

    /**
     * Reads a localised property from a control's metadata, such as a button's text or a
     * checkbox's caption.
     */
    private static String text(FormView view, String key, String property) {
        return ((LocaleString) view.getControlMetadata(key).get(property)).getLocaleValue();
    }

    @Test
    void openingAnswersTheFirstQuestion() {
        FormView view = openAnswered();

        // ${input} becomes the first question and the superscript note is dropped: "${input}: see
        // clause 4<sup>[1]</sup>." gives "Summarise the contract: see clause 4."
        assertEquals("Summarise the contract: see clause 4.", view.getModel().getValue("textareafield"));
        assertFalse(view.isVisible("flexloading"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("checkboxfield1"));
        assertEquals("List the risks", text(view, "gptbtn2", "text"));
        assertEquals("Suggest an opinion", text(view, "checkboxfield3", "caption"));
        // No hide-gptpanelap entry in the page cache means the panel was not hidden.
        assertNull(view.getPageCache().get("hide-gptpanelap"));
        // the panel stays while the check-point panel, without check points, goes
        assertTrue(view.isVisible("approveop") && !view.isVisible("flexpanelap3"));
        assertTrue(((SplitContainer) view.getControl("auditsplitcontainer")).isPanelHidden(SplitDirection.down));

        // the approval page carries the panel too
        FormView approval = open("hstc_taskapprove_billhr", taskId, TaskApprovePageInvokerEnum.MY_TASK_LIST);
        // Replays the callback directly, without checking the queue first as openAnswered does.
        approval.clientCallBack("set_gpt_answer_first");
        assertEquals("Summarise the contract: see clause 4.", approval.getModel().getValue("textareafield"));
    }

    @Test
    void panelIsHiddenWithoutPromptOrInTheAdminView() {
        // A bill type bound to another bill, so the setup's prompt items do not apply to it.
        DynamicObject otherBill = TaskFixture.save("task_taskbill", "bindbill",
                TaskFixture.row("bos_formmeta", "number", "hlcm_contractapplycancel"));
        long otherTask = fixture.task("hstc_contractapplycancel_ql", fixture.approvalType, TaskFixture.ME,
                "billtype", otherBill);

        // Two different causes, another bill and the admin-list view, must give the same hidden
        // result.
        for (FormView view : new FormView[]{open(otherTask, TaskApprovePageInvokerEnum.MY_TASK_LIST),
                open(taskId, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST)}) {
            SplitContainer container = view.getControl("auditsplitcontainer");
            assertTrue(container.isPanelHidden(SplitDirection.up));
            assertEquals("true", view.getPageCache().get("hide-gptpanelap"));
            // No callback is queued, so no question is asked while the panel is hidden.
            assertTrue(view.getClientCallBacks().isEmpty());
        }
    }

    @Test
    void askingAgainFromButtonsAndCheckboxes() {
        FormView view = openAnswered();
        // Answers the second callback as well before the buttons are used.
        view.clientCallBack("set_gpt_answer_other");

        view.click("gptbtn2");
        assertEquals("List the risks: see clause 4.", view.getModel().getValue("textareafield"));

        // Ticking the third checkbox asks its question and clears the other two, so only one box
        // stays ticked at a time.
        view.getModel().setValue("checkboxfield3", Boolean.TRUE);
        assertEquals("Suggest an opinion: see clause 4.", view.getModel().getValue("textareafield"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checkboxfield1"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checkboxfield2"));
    }

    @Test
    void anErrorAnswerGivesTheQuestionBack() {
        FormView view = openAnswered();
        // With prompt 7001 gone the next request fails, and the area falls back to the bare
        // question text.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gai_prompt"), new Object[]{7001L});

        view.click("gptbtn3");

        assertEquals("Suggest an opinion", view.getModel().getValue("textareafield"));
    }

    @Test
    void appCacheAnswersUntilThePromptChanges() {
        FormView view = openAnswered();
        // Turns on the app cache, so answers are stored and reused for later clicks.
        view.getModel().setValue("issaveappcache", Boolean.TRUE);
        view.click("gptbtn1");
        // Both questions now have cached answers that were built from the first content.
        view.click("gptbtn2");

        // Only the content changes; modifytime stays at 1000, so the cached answer below is still
        // returned.
        prompt.set("content", "${input}: changed");
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        view.click("gptbtn2");
        assertEquals("List the risks: see clause 4.", view.getModel().getValue("textareafield"));

        // Moving modifytime from 1000 to 2000 makes both cached answers stale, so both questions
        // are asked again with the new content.
        prompt.set("modifytime", new Date(2000L));
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        view.click("gptbtn1");
        assertEquals("Summarise the contract: changed", view.getModel().getValue("textareafield"));
        view.click("gptbtn2");
        assertEquals("List the risks: changed", view.getModel().getValue("textareafield"));
    }

    @Test
    void closeHidesThePanel() {
        FormView view = openAnswered();

        // The close button hides the whole panel container.
        view.click("gptflexclosebtn");

        assertFalse(view.isVisible("flexpanelgpt"));
    }
}
