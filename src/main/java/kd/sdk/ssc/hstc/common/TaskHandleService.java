package kd.sdk.ssc.hstc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.TaskStateEnum;

/**
 * The task centre's part when a business handles HR activity tasks: the checks before, and
 * finishing the tasks after. Whether the call comes from a list ("isFromList") changes neither.
 */
public class TaskHandleService {

    private static final String BUNDLE = "ssc-hstc-formplugin";

    private static final TaskHandleService INSTANCE = new TaskHandleService();

    public static TaskHandleService getInstance() {
        return INSTANCE;
    }

    /**
     * Why the task may not be handled now, shown on the page; empty when it may.
     */
    public List<String> validateBeforeHandling(IFormView view, Long taskId, Map<String, Object> params) {
        List<String> errors = validateBeforeHandling(view, Collections.singletonList(taskId), params)
                .getOrDefault(taskId, new ArrayList<>());
        errors.forEach(view::showTipNotification);
        return errors;
    }

    /**
     * Why each task may not be handled now: it must be in progress (waiting or paused) and the
     * current user's. Only tasks with a reason are in the map.
     */
    public Map<Long, List<String>> validateBeforeHandling(IFormView view, List<Long> taskIds, Map<String, Object> params) {
        Map<Long, List<String>> errors = new HashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = TaskService.getInstance().getTaskById("state,personid", taskId, true);
            String error = null;
            if (task == null || !Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.PAUSE.getValue())
                    .contains(task.getString("state"))) {
                error = ResManager.loadKDString("任务已处理或已不存在，请刷新任务列表。", "TaskHandleService_0", BUNDLE);
            } else if (task.getLong("personid") != RequestContext.get().getCurrUserId()) {
                error = ResManager.loadKDString("当前任务处理人已发生变化，不能处理该任务。", "TaskHandleService_1", BUNDLE);
            }
            if (error != null) {
                errors.put(taskId, new ArrayList<>(Collections.singletonList(error)));
            }
        }
        return errors;
    }

    public void doSomethingsAfterHandled(IFormView view, Long taskId, Map<String, Object> params) {
        doSomethingsAfterHandled(view, Collections.singletonList(taskId), params);
    }

    /**
     * The handled tasks end as processed, or as terminated when "operationResultType" says so,
     * and move to the finished tasks.
     */
    public void doSomethingsAfterHandled(IFormView view, List<Long> taskIds, Map<String, Object> params) {
        boolean terminated = OperationResultType.TERMINATED.getValue().equals(params.get("operationResultType"));
        for (Long taskId : taskIds) {
            TaskService.getInstance().finishTask(taskId, terminated ? TaskStateEnum.TERMINATED.getValue()
                    : TaskStateEnum.PROCESSED.getValue());
        }
    }
}
