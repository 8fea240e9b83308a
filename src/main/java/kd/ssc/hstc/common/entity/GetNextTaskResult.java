/*
 * Immutable outcome of a next-task lookup. ok keeps only the found task's id and leaves msg null,
 * while fail keeps only the message and leaves resTaskId null.
 */
package kd.ssc.hstc.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The outcome of looking for the handler's next task: the task found, or why there is none.
 */
public class GetNextTaskResult {

    private final boolean success;
    private final String msg;
    private final Long resTaskId;

    private GetNextTaskResult(boolean success, String msg, Long resTaskId) {
        this.success = success;
        this.msg = msg;
        this.resTaskId = resTaskId;
    }

    /**
     * The task must not be null; only its id is kept.
     */
    public static GetNextTaskResult ok(DynamicObject task) {
        return new GetNextTaskResult(true, null, task.getLong("id"));
    }

    public static GetNextTaskResult fail(String msg) {
        return new GetNextTaskResult(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Long getResTaskId() {
        return resTaskId;
    }

    @Override
    public String toString() {
        return "GetNextTaskResult{success=" + success + ", msg=" + msg + ", resTaskId=" + resTaskId + "}";
    }
}
