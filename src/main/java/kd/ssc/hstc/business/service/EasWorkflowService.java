package kd.ssc.hstc.business.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

/**
 * Workflow of bills kept in the external ERP system "eas".
 */
public class EasWorkflowService {

    private static final EasWorkflowService INSTANCE = new EasWorkflowService();

    public static EasWorkflowService getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the external system's flowchart of the bill (form task_easflowchart) on the task page,
     * for the bill page embedded in it.
     */
    public void viewFlowchart(String subPageId, String billId, String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_easflowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("subPageId", subPageId);
        view.showForm(parameter);
    }
}
