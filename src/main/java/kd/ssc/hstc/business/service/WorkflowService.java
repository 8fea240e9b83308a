package kd.ssc.hstc.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * What the task pages need from the workflow of a task's bill (the task's assignid is its workflow
 * task, its billid the process's business key), and the task centre's approval settings: default
 * opinions (task_appropinions), pending reasons (task_pendingreason: name, enable) and decision
 * items (task_decisionitem).
 */
public class WorkflowService {

    private static final WorkflowService INSTANCE = new WorkflowService();

    public static WorkflowService getInstance() {
        return INSTANCE;
    }

    /**
     * The tasks' centres ("sscid"), bill types ("billtype") and task types ("tasktypeid"), in
     * progress or finished.
     */
    public static Map<String, List<Long>> getTaskBillInfo(List<Long> taskIds) {
        Map<String, List<Long>> info = new HashMap<>();
        String[] fields = {"sscid", "billtype", "tasktypeid"};
        for (String field : fields) {
            info.put(field, new ArrayList<>());
        }
        QFilter[] filters = {new QFilter("id", "in", taskIds)};
        DynamicObjectCollection tasks = TaskService.getInstance().queryTaskData(filters, String.join(",", fields), true);
        tasks.addAll(TaskService.getInstance().queryTaskData(filters, String.join(",", fields), false));
        for (DynamicObject task : tasks) {
            for (String field : fields) {
                info.get(field).add(task.getLong(field));
            }
        }
        return info;
    }

    /**
     * The decision items with which the tasks' workflow tasks may be rejected to a node.
     */
    public static List<Long> getDecisionItemId(List<Long> taskIds) {
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection items = QueryServiceHelper.query("task_decisionitem", "id,decisionvalue", null);
        for (DynamicObject task : TaskService.getInstance().queryTaskData(new QFilter[]{new QFilter("id", "in", taskIds)}, "assignid", true)) {
            if (StringUtils.isNotEmpty(task.getString("assignid"))) {
                items.stream().filter(item -> !WorkflowServiceHelper.getRejectNodes(task.getLong("assignid"),
                        item.getString("decisionvalue")).isEmpty()).forEach(item -> ids.add(item.getLong("id")));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The default opinion of the task's centre for passing or rejecting (the shown-by-default
     * common opinion of that operation), or null.
     */
    public static String processDefaultOpinion(long taskId, boolean isPassed) {
        DynamicObject task = TaskService.getInstance().getTaskById("sscid", taskId, true);
        if (task == null) {
            task = TaskService.getInstance().getTaskById("sscid", taskId, false);
        }
        DynamicObject opinion = task == null ? null : QueryServiceHelper.queryOne("task_appropinions", "opinions",
                new QFilter[]{new QFilter("sscid", "=", task.getLong("sscid")), new QFilter("isdisplay", "=", Boolean.TRUE),
                        new QFilter("approvaloperation", "=", isPassed ? "0" : "1")});
        return opinion == null ? null : opinion.getString("opinions");
    }

    /**
     * The latest approval of each node of the bill's process, by node id.
     */
    public static Map<String, ApprovalRecordItem> getLatestApprovalRecordMap(String billId) {
        Map<String, ApprovalRecordItem> latest = new HashMap<>();
        WorkflowServiceHelper.getApprovalRecords(billId).forEach(item -> latest.put(item.getActivityId(), item));
        return latest;
    }

    /**
     * The ids of the pending reasons in use (a set the caller may change).
     */
    public Set<Long> getPendingIdBybilltypeAndTasktype() {
        return QueryServiceHelper.query("task_pendingreason", "id", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream().map(reason -> reason.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * The names of those pending reasons joined by ";".
     */
    public String transformPending(List<?> pendingIds) {
        return QueryServiceHelper.query("task_pendingreason", "name", new QFilter[]{new QFilter("id", "in", pendingIds)})
                .stream().map(reason -> reason.getString("name")).collect(Collectors.joining(";"));
    }

    /**
     * Whether circulating is closed for the workflow task: it is open only when the task's control
     * settings allow it ("circulate").
     */
    public boolean isCloseCirculate(Long assignId, boolean isHisTask) {
        TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
        if (task == null || StringUtils.isBlank(task.getControl())) {
            return true;
        }
        Map<?, ?> control = SerializationUtils.fromJsonString(task.getControl(), Map.class);
        return !Boolean.parseBoolean(String.valueOf(control.get("circulate")));
    }

    /**
     * Shows the flowchart of the bill's process on the page.
     */
    public void viewFlowchart(String pageId, String billId) {
        WorkflowServiceHelper.viewFlowchart(pageId, billId);
    }
}
