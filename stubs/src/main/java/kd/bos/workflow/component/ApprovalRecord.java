// Stand-in for the workflow engine: the approval-record control; it keeps the items, parameters
// and business key the page gives it.
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {

    private List<Map<String, Object>> data = new ArrayList<>();
    private Map<String, Object> parameters = new HashMap<>();
    private String businessKey;

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * Stand-in only: the record items shown.
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Stand-in only: the parameters given.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Stand-in only: the bill whose workflow records the control shows.
     */
    public String getBusinessKey() {
        return businessKey;
    }
}
