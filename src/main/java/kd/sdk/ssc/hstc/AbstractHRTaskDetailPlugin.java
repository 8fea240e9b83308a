package kd.sdk.ssc.hstc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.ssc.hstc.business.servicehelper.HSTCServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * The base of a detail plug-in of the HR activity task page. The host does not load these: the
 * task page (HRTaskDetailEdit) finds the plug-ins of the activity (DetailPluginConfService), hands
 * them its view and passes on its events. By default a plug-in changes nothing and runs the
 * business buttons' operations on the embedded business page.
 */
public abstract class AbstractHRTaskDetailPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /**
     * The task of the page (custom param "taskid").
     */
    public Long getTaskId() {
        return ObjectUtils.getLongValOfObject(view.getFormShowParameter().getCustomParam("taskid"));
    }

    /**
     * Before the page opens (the view is not handed over yet); a plug-in may cancel the open.
     */
    public void preOpenForm(PreOpenFormEventArgs args) {
    }

    /**
     * Whether the plug-in shows the business view and buttons itself, instead of asking the
     * professional application.
     */
    public boolean showCustomBizViewAndButtons(IFormView formView, long taskId) {
        return false;
    }

    /**
     * Whether the plug-in shows the business view itself, instead of the page embedding it.
     */
    public boolean showCustomBizView(IFormView formView, long taskId, FormShowParameter childParameter,
                                     Map<String, Object> rpcResult) {
        return false;
    }

    /**
     * The business buttons to show, from those the professional application gives.
     */
    public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfos) {
        return buttonInfos;
    }

    /**
     * Runs a business button's operation on the embedded business page (params "childPageId") and
     * hands the page's client actions on; on success shows params "successMsg" (or a plain success
     * text), otherwise the operation's result. Returns whether it succeeded.
     */
    @SuppressWarnings("unchecked")
    public boolean callOperation(IFormView formView, String entityNumber, String opNumber, Long bizActivityId,
                                 Map<String, Object> params) {
        String childPageId = ObjectUtils.getStringValOfObject(params.get("childPageId"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("currbizappid", "hstc");
        Map<String, Object> result = (Map<String, Object>) HSTCServiceHelper.invokeBizOperation(entityNumber, childPageId,
                opNumber, option);
        List<Object> acts = (List<Object>) result.get("acts");
        if (ObjectUtils.isNotEmpty(acts)) {
            Map<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", childPageId);
            arg.put("actions", acts);
            formView.getService(IClientViewProxy.class).addAction("sendDynamicFormAction", arg);
        }
        OperationResult operationResult = (OperationResult) result.get("operationResult");
        if (operationResult == null || !operationResult.isSuccess()) {
            if (operationResult != null) {
                formView.showOperationResult(operationResult);
            }
            return false;
        }
        String successMsg = ObjectUtils.getStringValOfObject(params.get("successMsg"));
        formView.showSuccessNotification(successMsg != null ? successMsg
                : ResManager.loadKDString("操作成功", "AbstractHRTaskDetailPlugin_0", "ssc-hstc-formplugin"));
        return true;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
    }
}
