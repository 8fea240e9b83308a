// Stand-in for the workflow engine: one approval of a node of a bill's process.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.Date;

public class ApprovalRecordItem {

    private final String activityId;
    private final String activityName;
    private final String assignee;
    private final Date time;

    public ApprovalRecordItem(String activityId, String activityName, String assignee, Date time) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.assignee = assignee;
        this.time = time;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getAssignee() {
        return assignee;
    }

    public Date getTime() {
        return time;
    }
}
