// Stand-in for the workflow task centre: the page that lists a workflow task's circulations.
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class WorkflowTCDataPluginUtil {

    private WorkflowTCDataPluginUtil() {
    }

    public static FormShowParameter getCirculateLogParameter(Long taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_circulatelog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskId", taskId);
        return parameter;
    }
}
