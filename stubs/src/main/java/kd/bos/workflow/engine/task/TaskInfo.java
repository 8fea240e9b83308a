// Stand-in for the workflow engine: a workflow task and its control settings (JSON).
package kd.bos.workflow.engine.task;

public class TaskInfo {

    private final Long id;
    private final String control;

    public TaskInfo(Long id, String control) {
        this.id = id;
        this.control = control;
    }

    public Long getId() {
        return id;
    }

    public String getControl() {
        return control;
    }
}
