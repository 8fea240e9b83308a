package kd.ssc.hstc.formplugin.web;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rows and pages the task tests start from: user 1 is signed in, task types "4" (activity) and
 * "0" (approval) of one bill type, tasks saved in task_task and copied into a list's entity.
 */
public class TaskFixture {

    public static final long ME = 1L;
    public static final long OTHER = 2L;

    public DynamicObject activityType;
    public DynamicObject approvalType;
    public DynamicObject billType;

    public TaskFixture() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(ME);
        activityType = save("task_tasktype", "qualityjudge", "4", "name", "activity");
        approvalType = save("task_tasktype", "qualityjudge", "0", "name", "approval");
        DynamicObject child = save("task_taskbill_child", "bindform", row("bos_formmeta", "number", "hlcm_bindform"));
        DynamicObject entry = row("task_taskbill_entry", "tasktype", activityType.getPkValue(), "childpkid", child.getPkValue());
        billType = row("task_taskbill", "bindbill", row("bos_formmeta", "number", "hlcm_contractapplynew"), "isembed", false);
        billType.getDynamicObjectCollection("entryentity").add(entry);
        SaveServiceHelper.save(new DynamicObject[]{billType});
    }

    public static DynamicObject row(String entity, Object... keysAndValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    public static DynamicObject save(String entity, Object... keysAndValues) {
        DynamicObject row = row(entity, keysAndValues);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * A task of the type, handled by the person, saved in task_task (task_taskhistory for pool
     * "2") and in the list's entity under the same id.
     */
    public long task(String listEntity, DynamicObject type, long personId, Object... more) {
        DynamicObject task = row("task_task", "subject", "task", "personid", personId, "pooltype", "1",
                "state", "4", "tasktypeid", type, "billtype", billType, "billid", "900", "sscid", 50L);
        for (int i = 0; i < more.length; i += 2) {
            task.set((String) more[i], more[i + 1]);
        }
        if ("2".equals(task.getString("pooltype"))) {
            task = copyInto("task_taskhistory", task);
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        SaveServiceHelper.save(new DynamicObject[]{copyInto(listEntity, task)});
        return (Long) task.getPkValue();
    }

    private static DynamicObject copyInto(String entity, DynamicObject source) {
        DynamicObject copy = source.copy();
        DynamicObject row = new DynamicObject(entity);
        copy.getDynamicObjectType().getProperties().forEach(p -> row.set(p.getName(), copy.get(p.getName())));
        return row;
    }

    public static void grant(long userId, String entity, String permItemId) {
        save("perm_grant", "userid", userId, "appid", "40A+670S4LST", "entitynum", entity, "permitemid", permItemId);
    }

    /**
     * Opens the list of the bill from a parent page (the task tree), with the custom params.
     */
    public static ListView openList(String billFormId, Object... params) {
        FormView tree = tree();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        tree.showForm(parameter);
        return (ListView) tree.getShownForms().get(0);
    }

    /**
     * Opens the task tree, the page from which task lists and task pages open.
     */
    public static FormView tree() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hstc_tasktree");
        return FormView.open(parameter);
    }

    /**
     * The page of that form that the page opened last, or null.
     */
    public static FormView shown(FormView page, String formId) {
        return page.getShownForms().stream().filter(form -> form.getEntityId().equals(formId)).reduce((a, b) -> b).orElse(null);
    }
}
