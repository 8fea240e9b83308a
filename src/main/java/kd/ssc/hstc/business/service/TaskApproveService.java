package kd.ssc.hstc.business.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.hstc.common.TaskStateEnum;

/**
 * The task centre's handling of a task from its approval page (served as hstc service
 * "TaskApproveService"): pass, reject or pause it, cancel a pause, save the embedded bill, and the
 * pause records shown on the page. Results are maps of "success" ("true"/"false"), "msg" and
 * "msgType" ("warn").
 */
public class TaskApproveService {

    private static final String BUNDLE = "ssc-hstc-formplugin";

    /**
     * The preset pending reason of a pause made by the system (the one the HR activity task page
     * recognises as an automatic pause).
     */
    private static final long AUTO_PENDING_REASON = 1950795026489448448L;

    /**
     * Pending states and the states their tasks go back to when the pause is cancelled.
     */
    private static final Map<String, String> UNPAUSED = new HashMap<>();

    static {
        UNPAUSED.put(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.TO_BE_AUDIT.getValue());
        UNPAUSED.put(TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.CHECKING.getValue());
        UNPAUSED.put(TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.RECTIFYING.getValue());
        UNPAUSED.put(TaskStateEnum.PAUSE_REVIEW.getValue(), TaskStateEnum.REVIEW.getValue());
    }

    /**
     * Saves the bill shown on the approval page (param "subPageId") through its own save
     * operation; null when the page is not open. The bill type, task type and action code do not
     * change the save.
     */
    public static OperationResult saveKDCCBillData(Map<String, String> params, Long taskBillId, Long taskTypeId, String code) {
        IFormView billView = SessionManager.getCurrent().getView(params.get("subPageId"));
        return billView == null ? null : billView.invokeOperation("save");
    }

    /**
     * The approval-record items of the task's pauses ("3") and cancelled pauses ("4").
     */
    public static List<Map<String, Object>> setPauseRecord(long taskId, boolean isHist) {
        List<Map<String, Object>> items = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject record : TaskStatechangeService.getInstance().queryCollPauserecord(taskId, !isHist)) {
            Map<String, Object> child = new HashMap<>();
            child.put("openId", record.getString("operatorid.useropenid"));
            long operatorId = record.getLong("operatorid.id");
            if (operatorId > 0) {
                String avatar = UserServiceHelper.getUserAvatarPath(Collections.singletonList(operatorId), true).get(operatorId);
                child.put("avatar", avatar == null ? "/images/pc/emotion/default_person_82_82.png" : avatar);
            }
            child.put("userName", record.getString("operatorid.name"));
            child.put("decisionType", "approve");
            child.put("resultName", "3".equals(record.getString("operation"))
                    ? ResManager.loadKDString("：暂挂", "TaskApproveService_0", BUNDLE)
                    : ResManager.loadKDString("：取消暂挂", "TaskApproveService_1", BUNDLE));
            child.put("time", format.format(record.getDate("changetime")));
            child.put("message", record.getString("message"));
            Map<String, Object> item = new HashMap<>();
            item.put("group", "approved");
            item.put("groupDecisionType", "approve");
            item.put("children", new ArrayList<>(Collections.singletonList(child)));
            items.add(item);
        }
        return items;
    }

    /**
     * Hands the decision of the approval page to the task ("operation" "1" pass, "2" reject, "3"
     * pause, by "currentPersonId"): the opinion, inner message, decision item, reject-to node and
     * withdrawal reasons are kept on it and the bill data ("billData") saved; a passed or rejected
     * task moves to the finished tasks.
     */
    public static Map<String, Object> taskApproveSubmit(Map<String, Object> params) {
        long taskId = (Long) params.get("taskId");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        Map<String, Object> refusal = refuse(task, params.get("currentPersonId"));
        if (refusal != null) {
            return refusal;
        }
        String operation = (String) params.get("operation");
        if ("3".equals(operation)) {
            return pendTask(taskId, (String) params.get("reason"), (List<?>) params.get("pendingOpinionList"));
        }
        if (!"1".equals(operation) && !"2".equals(operation)) {
            return result(false, ResManager.loadKDString("不支持的审批操作。", "TaskApproveService_2", BUNDLE));
        }
        task.set("approveop", operation);
        task.set("apprevalmessage", params.get("opinion"));
        task.set("innermsg", params.get("innerMsg"));
        if ("2".equals(operation)) {
            task.set("decisionitem", params.get("decisionItem"));
            task.set("decisionitemnew", BusinessDataServiceHelper.loadSingle(params.get("curDecisionItem"), "task_decisionitem"));
            task.set("itemid", params.get("nodeItemId"));
            task.set("unpassreasondesc", params.get("withdrawal"));
            Object withdrawalIds = params.get("withdrawalIdList");
            task.set("unpassreasondata", withdrawalIds == null ? null : SerializationUtils.toJsonString(withdrawalIds));
        }
        if (params.get("billData") != null) {
            SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) params.get("billData")});
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        TaskService.getInstance().finishTask(taskId, "1".equals(operation)
                ? TaskStateEnum.AUDIT_PASSED.getValue() : TaskStateEnum.AUDIT_NOTPASSED.getValue());
        return result(true, null);
    }

    /**
     * Pauses a task in progress with the reason text and the pending reasons.
     */
    public static Map<String, Object> pendTask(Long taskId, String reason, List<?> pendingIds) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        if (task == null || UNPAUSED.containsKey(task.getString("state"))) {
            return result(false, ResManager.loadKDString("只有待处理的任务才可以暂挂。", "TaskApproveService_3", BUNDLE));
        }
        DynamicObjectCollection pendingOpinions = new DynamicObjectCollection(new ArrayList<>());
        for (Object pendingId : pendingIds == null ? Collections.emptyList() : pendingIds) {
            DynamicObject pendingOpinion = new DynamicObject("pendingopinions");
            pendingOpinion.set("fbasedataid", BusinessDataServiceHelper.loadSingle(pendingId, "task_pendingreason"));
            pendingOpinions.add(pendingOpinion);
        }
        task.set("state", TaskStateEnum.PAUSE.getValue());
        task.set("approveop", "3");
        task.set("pendingopinion", reason);
        task.set("pendingopinions", pendingOpinions);
        SaveServiceHelper.save(new DynamicObject[]{task});
        TaskStatechangeService.getInstance().addStatechange(taskId, "3", reason, false);
        return result(true, null);
    }

    /**
     * Pauses a task in progress by the system with the preset automatic pending reason; its name
     * is the reason text.
     */
    public static Map<String, Object> autoPendTask(Long taskId) {
        DynamicObject reason = BusinessDataServiceHelper.loadSingle(AUTO_PENDING_REASON, "task_pendingreason");
        return pendTask(taskId, reason == null ? null : reason.getString("name"),
                Collections.singletonList(AUTO_PENDING_REASON));
    }

    /**
     * Cancels the pause of a task, by the system when auto; the task goes back to the state it
     * was paused in.
     */
    public static Map<String, Object> cancelPendTask(long taskId, boolean auto) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        if (task == null || !UNPAUSED.containsKey(task.getString("state"))) {
            return result(false, ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂。", "TaskApproveService_4", BUNDLE));
        }
        task.set("state", UNPAUSED.get(task.getString("state")));
        task.set("approveop", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        TaskStatechangeService.getInstance().addStatechange(taskId, "4", null, auto);
        return result(true, null);
    }

    /**
     * Cancels the pause from the approval page; the bill page ("subPageId", "appId") is not
     * touched.
     */
    public static Map<String, Object> cancelPendTask(long taskId, boolean auto, Map<String, Object> params) {
        return cancelPendTask(taskId, auto);
    }

    private static Map<String, Object> refuse(DynamicObject task, Object personId) {
        if (task == null) {
            return result(false, ResManager.loadKDString("任务已不存在，请刷新任务列表。", "TaskApproveService_5", BUNDLE));
        }
        if (!Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue())
                .contains(task.getString("state"))) {
            return result(false, ResManager.loadKDString("任务状态已变更，请刷新任务列表。", "TaskApproveService_6", BUNDLE));
        }
        if (personId == null || task.getLong("personid.id") != ((Number) personId).longValue()) {
            return result(false, ResManager.loadKDString("当前任务处理人已发生变化，不能处理该任务。", "TaskApproveService_7", BUNDLE));
        }
        return null;
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", String.valueOf(success));
        if (!success) {
            result.put("msg", msg);
            result.put("msgType", "warn");
        }
        return result;
    }
}
