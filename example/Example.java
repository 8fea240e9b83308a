/*
 * Seeds task data sync records, runs the sync-record clean-up schedule and prints how many remain;
 * then opens the business-task-entity form, picks task_task in its entity picker, prints the
 * tasktable value, and reopens the form in edit status to print whether the picker shows.
 */
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.formplugin.web.schedule.CleanTaskSyncDataRecordSchedule;

/**
 * Does the host's part on the stand-in: seeds sync records, runs the clean-up schedule, then opens
 * the business-task-entity form and picks an entity, printing what happened.
 */
public class Example {

    public static void main(String[] args) {
        // Each start time is now minus that many days, saved as one record per call.
        for (int daysAgo : new int[]{10, 9, 1}) {
            DynamicObject record = new DynamicObject("hstc_taskdatasyncrecord");
            record.set("taskstarttime", DateUtils.addDays(new Date(), -daysAgo));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        // The day setting goes in as the string "7"; of the seeded records, those started 10 and 9
        // days back are past seven days, while the 1-day one is not.
        new CleanTaskSyncDataRecordSchedule().execute(RequestContext.get(), Collections.singletonMap("day", "7"));
        // Null filters count every record of the entity, not just the ones seeded above.
        System.out.println("sync records left after cleaning (started 10, 9 and 1 days ago): "
                + QueryServiceHelper.queryPrimaryKeys("hstc_taskdatasyncrecord", null, "", -1).size());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hstc_biztaskentity");
        FormView view = FormView.open(parameter);
        DynamicObject entity = new DynamicObject("bos_entityobject");
        entity.set("number", "task_task");
        view.getModel().setValue("taskentitychoose", entity);
        System.out.println("tasktable after picking task_task: " + view.getModel().getValue("tasktable"));

        // A fresh parameter, so the only difference from the first open is the edit status.
        parameter = new FormShowParameter();
        parameter.setFormId("hstc_biztaskentity");
        parameter.setStatus(OperationStatus.EDIT);
        System.out.println("entity picker shown in edit status: " + FormView.open(parameter).isVisible("taskentitychoose"));
    }
}
