package kd.ssc.hstc.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the task centre (app hstc) through the platform's service dispatch.
 */
public class SSCServiceHelper {

    private SSCServiceHelper() {
    }

    public static Object invokeHSTCService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("ssc", "hstc", serviceName, methodName, args);
    }

    /**
     * Passes, rejects or pauses a task with the approval page's decision (see
     * TaskApproveService.taskApproveSubmit); a map of "success", "msg", "msgType".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> taskApproveSubmit(Map<String, Object> params) {
        return (Map<String, Object>) invokeHSTCService("TaskApproveService", "taskApproveSubmit", new Object[]{params});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> cancelPendTask(long taskId, boolean auto, Map<String, Object> params) {
        return (Map<String, Object>) invokeHSTCService("TaskApproveService", "cancelPendTask", new Object[]{taskId, auto, params});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> cancelPendTask(long taskId, boolean auto) {
        return (Map<String, Object>) invokeHSTCService("TaskApproveService", "cancelPendTask", new Object[]{taskId, auto});
    }

    /**
     * Pauses a task with the reason text and the pending reasons.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> pendTask(Long taskId, String reason, List<Long> pendingIds) {
        return (Map<String, Object>) invokeHSTCService("TaskApproveService", "pendTask", new Object[]{taskId, reason, pendingIds});
    }

    /**
     * Pauses a task by the system, with the preset automatic pending reason.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> autoPendTask(Long taskId) {
        return (Map<String, Object>) invokeHSTCService("TaskApproveService", "autoPendTask", new Object[]{taskId});
    }

    /**
     * Cancels the pause of a task by the system.
     */
    public static Map<String, Object> cancelPendTask(Long taskId) {
        return cancelPendTask(taskId, true);
    }
}
