// Stand-in for the workflow engine, over rows of the store: wf_task (id, businesskey, activityid,
// control: JSON settings, rejectdecisions: the decision values that may reject, comma-separated)
// and wf_approvalrecord (businesskey, activityid, activityname, assignee, time).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    private static DynamicObject task(Long taskId) {
        return QueryServiceHelper.queryOne("wf_task", "id,businesskey,activityid,control,rejectdecisions",
                new QFilter[]{new QFilter("id", "=", taskId)});
    }

    /**
     * The workflow task, or null.
     */
    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject task = task(taskId);
        return task == null ? null : new TaskInfo(task.getString("control"));
    }

    /**
     * The nodes the task may be rejected to with that decision: the other nodes its process has
     * already passed, in the order first passed; none when the decision may not reject there.
     */
    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionValue) {
        DynamicObject task = task(taskId);
        List<WFRejectNodesModel> nodes = new ArrayList<>();
        if (task == null || decisionValue == null || task.getString("rejectdecisions") == null
                || !Arrays.asList(task.getString("rejectdecisions").split(",")).contains(decisionValue)) {
            return nodes;
        }
        Map<String, String> passed = new LinkedHashMap<>();
        for (ApprovalRecordItem item : getApprovalRecords(task.getString("businesskey"))) {
            if (!item.getActivityId().equals(task.getString("activityid"))) {
                passed.putIfAbsent(item.getActivityId(), item.getActivityName());
            }
        }
        passed.forEach((id, name) -> nodes.add(new WFRejectNodesModel(id, name)));
        return nodes;
    }

    /**
     * The approvals of the bill's process in time order.
     */
    public static List<ApprovalRecordItem> getApprovalRecords(String businessKey) {
        List<ApprovalRecordItem> items = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("wf_approvalrecord", "activityid,activityname,assignee,time",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)})) {
            items.add(new ApprovalRecordItem(record.getString("activityid"), record.getString("activityname"),
                    record.getString("assignee"), record.getDate("time")));
        }
        items.sort((a, b) -> a.getTime().compareTo(b.getTime()));
        return items;
    }

    /**
     * Shows the flowchart of the bill's process on the page (form wf_flowchart).
     */
    public static void viewFlowchart(String pageId, Object businessKey) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("businessKey", businessKey);
        view.showForm(parameter);
    }
}
