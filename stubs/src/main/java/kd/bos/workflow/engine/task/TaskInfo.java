// Stand-in for the workflow engine: a workflow task and its control settings (JSON).
package kd.bos.workflow.engine.task;

public class TaskInfo {

    private final String control;

    public TaskInfo(String control) {
        this.control = control;
    }

    public String getControl() {
        return control;
    }
}
