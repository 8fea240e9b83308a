/*
 * Checks the edit form of the business task configuration. Picking a task or history entity fills
 * the matching table-name field. The entity pickers are hidden when the form opens in edit status.
 */
package kd.ssc.hstc.formplugin.web.tasksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class BizTaskEntityEditPluginTest {

    private static FormView open(OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hstc_biztaskentity");
        parameter.setStatus(status);
        return FormView.open(parameter);
    }

    /**
     * Builds an unsaved bos_entityobject with only a number set, which is all the picker handler
     * reads here.
     */
    private static DynamicObject entity(String number) {
        DynamicObject entity = new DynamicObject("bos_entityobject");
        entity.set("number", number);
        return entity;
    }

    @Test
    void pickingAnEntityFillsItsTableAlias() {
        FormView view = open(OperationStatus.ADDNEW);

        // task_task fills tasktable with t_hstc_task, and the history field stays null.
        view.getModel().setValue("taskentitychoose", entity("task_task"));
        assertEquals("t_hstc_task", view.getModel().getValue("tasktable"));
        assertNull(view.getModel().getValue("taskhistorytable"));

        // The history picker fills only its own field; tasktable keeps the value set above.
        view.getModel().setValue("taskhistoryentitychoose", entity("task_taskhistory"));
        assertEquals("t_hstc_taskhistory", view.getModel().getValue("taskhistorytable"));
        assertEquals("t_hstc_task", view.getModel().getValue("tasktable"));
        assertTrue(view.isVisible("taskentitychoose"));

        // Clearing the picker clears the table name it filled.
        view.getModel().setValue("taskentitychoose", null);
        assertNull(view.getModel().getValue("tasktable"));
    }

    @Test
    void pickersAreHiddenInEditStatus() {
        // All three pickers must be hidden in EDIT status.
        FormView view = open(OperationStatus.EDIT);

        assertFalse(view.isVisible("bizappchoose"));
        assertFalse(view.isVisible("taskentitychoose"));
        assertFalse(view.isVisible("taskhistoryentitychoose"));
    }
}
