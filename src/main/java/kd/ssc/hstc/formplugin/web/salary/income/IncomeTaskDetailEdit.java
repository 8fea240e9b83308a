/*
 * Runs the task detail page for income proof handling tasks. Before the page opens, it checks that
 * the hcss_incomeproofhandle record named by the activityId parameter exists. It then hides
 * buttons based on the deal status and opens the child form read-only for pending tasks.
 * callOperation routes each button operation in turn: a role check, a lookup of the child page,
 * then a branch for resign, modify, firmcommit, saveincomeinfo, issued or any other operation,
 * which is executed against the activity id. The page cache carries the child page id from
 * callOperation to confirmCallBack. closedCallBack handles results coming back from the child view
 * and from the resign dialog.
 */
package kd.ssc.hstc.formplugin.web.salary.income;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.sdk.ssc.hstc.constant.TaskApproveHrConstants;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.servicehelper.SWCServiceHelper;
import kd.ssc.hstc.common.constant.HCSSMappingConstant;
import kd.ssc.hstc.common.salary.IncomeConstants;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;
import kd.ssc.hstc.util.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:   任务操作页面插件
 */
public class IncomeTaskDetailEdit extends AbstractHRTaskDetailPlugin  implements TaskApproveHrConstants {
    /**
     * 日志记录
     */
    private static final Log LOGGER = LogFactory.getLog(IncomeTaskDetailEdit.class);
    /**
     * 不做任何操作
     */
    private static final String DONOTHING_APPROVEFAIL = "donothing_approvefail";
    private static final String DONOTHING_APPROVEPASS = "donothing_approvepass";

    /**
     * Delegates unchanged to the base class, so the button list is whatever the parent plugin
     * builds.
     */
    @Override
    public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfos) {
        return super.getCustomBtnInfos(formView, buttonInfos);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        Long bizActivityId = ObjectUtils.getLongValOfObject(formShowParameter.getCustomParam("activityId"));
        // Only the id field is queried, because the query just tests whether the handling record
        // for the activity id exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("hcss_incomeproofhandle", "id",
                new QFilter[]{new QFilter("id", "=", bizActivityId)});
        // Both a missing row and an id of 0 count as not found, and cancelling here stops the form
        // from opening with the localized message.
        if(dynamicObject == null || dynamicObject.getLong("id") == 0) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("您要读取的收入证明办理数据在系统中不存在，可能已经被删除。", "IncomeTaskDetailEdit_7", "ssc-hstc-formplugin"));
        }
    }

    @Override
    public boolean showCustomBizView(IFormView formView, long taskId, FormShowParameter childFormParameter, Map<String, Object> rpcResult) {
        // 根据处理状态控制按钮可见性
        String dealStatus = childFormParameter.getCustomParam("dealStatus");
        // Status "B" hides save, and status "C" hides modify and firm commit; any other value
        // leaves all three buttons visible.
        if ("B".equals(dealStatus)) {
            formView.setVisible(Boolean.FALSE, "act_save");
        }
        if ("C".equals(dealStatus)) {
            formView.setVisible(Boolean.FALSE, "act_modify", "act_firmcommit");
        }
        // 传到子页面，控制查看状态
        boolean ifPending = TaskApproveFormHelper.getCustomParam(getView(), "ifPending", Boolean.class);
        if (ifPending) {
            childFormParameter.setCustomParam("ifPending", "true");
            childFormParameter.setStatus(OperationStatus.VIEW);
        }
        // Returns false in every case, after only adjusting button visibility and the child's show
        // parameters.
        return false;
    }

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId, Map<String, Object> paramsMap) {
        // Only operations that appear in the permission map are role-checked, and a failed check
        // returns false before the child page is even looked up.
        if (HCSSMappingConstant.HCSS_PERMISSIN_MAP.containsKey(opNumber)) {
            if (!SSCPermissionServiceHelper.checkRole(HCSSMappingConstant.HCSS_PERMISSIN_MAP, opNumber, getView(),
                    "40A+670S4LST", "hcss_incomeproofhandle")) {
                return false;
            }
        }

        String childPageId = ObjectUtils.getStringValOfObject(paramsMap.get("childPageId"));
        // The child page id comes from paramsMap; if no view is found for it, the operation stops
        // with false and only a log line.
        IFormView childPageView = currentView.getViewNoPlugin(childPageId);
        if (childPageView == null) {
            LOGGER.info("childPageView is null ,childPageId is {}", childPageId);
            return false;
        }
        // 获取单据体各行需要控制可编辑性的字段
        Map<Integer, List<String>> rowFieldMap = getRowFieldMap(childPageView);
        // 开具类型为1时，劳动关系主体必填
        if ("1".equals(childPageView.getModel().getValue("issuetype"))) {
            ((BasedataProp) childPageView.getModel().getProperty("lawentity")).setMustInput(true);
        }
        // For resign, the child's data entity and this plugin's class name are sent to the shared
        // dataValidator service, whose map carries success, msg and an optional form in data.
        if ("resign".equals(opNumber)) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("opNumber", opNumber);
            params.put("formPluginName", this.getClass().getName());
            params.put("currentViewDy", currentView.getViewNoPlugin(childPageId).getModel().getDataEntity());
            Map<String, Object> dataValidatorMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService("IShareService", "dataValidator", new Object[]{params});
            if (dataValidatorMap == null) {
                LOGGER.info("dataValidatorMap is null");
                return false;
            }
            FormShowParameter parameter = (FormShowParameter) dataValidatorMap.get("data");
            // An error is shown only when validation fails and no form is returned; if a form is
            // returned, it is opened even when success is false.
            if (!(boolean) dataValidatorMap.get("success") && parameter == null) {
                this.getView().showErrorNotification(String.valueOf(dataValidatorMap.get("msg")));
                return false;
            }
            if (parameter == null) {
                return false;
            }
            CloseCallBack closeCallBack = parameter.getCloseCallBack();
            // The close callback is rebuilt to target the HRTaskDetailEdit plugin class while
            // keeping the action id the service chose.
            parameter.setCloseCallBack(new CloseCallBack("kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", closeCallBack.getActionId()));
            this.getView().showForm(parameter);
            return true;
        }

        // Modify runs no server operation. It swaps save in for commit and modify, unlocks the
        // entry fields and shows checkapprove. sendFormAction then pushes these child-view
        // changes, and the method returns false.
        if ("modify".equals(opNumber)) {
            currentView.setVisible(Boolean.FALSE, "act_firmcommit", "act_modify");
            currentView.setVisible(Boolean.TRUE, "act_save");
            // 修改时开放单据体字段并显示审核意见
            setEntryEnable(childPageView, rowFieldMap, true);
            childPageView.setVisible(Boolean.TRUE, "checkapprove");
            currentView.sendFormAction(childPageView);
            return false;
        }

        if ("firmcommit".equals(opNumber)) {
            // 处理前校验
            List<String> errors = TaskHandleService.getInstance().validateBeforeHandling(currentView, getTaskId(), new HashMap<>());
            if (!CollectionUtils.isEmpty(errors)) {
                return false;
            }
            // Cached so that confirmCallBack can find the child page after the user answers the
            // prompt.
            getPageCache().put("childViewId", childPageId);
            // Unsaved edits on the child block firm commit: the dataChanged message is shown and
            // true is returned without running anything.
            if (childPageView.getModel().getDataChanged()) {
                IncomeConstants.showMessage(this.getView(),"dataChanged");
                return true;
            }
            Map<String, Object> params = new HashMap<>(4);
            params.put("childPageId", childPageId);
            params.put("opNumber", opNumber);
            params.put("currentViewDy", currentView.getView(childPageId).getModel().getDataEntity());
            params.put("bizActiviyId", bizActiviyId);
            // When this validator fails, its msg becomes an OK/Cancel prompt and the commit is
            // deferred to confirmCallBack. When it succeeds, control falls through to the generic
            // branch below, which runs firmcommit by activity id.
            Map<String, Object> firmCommitMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService("IShareService", "firmCommitValidator", new Object[]{params});
            if (!(boolean)firmCommitMap.get("success") ) {
                getPageCache().put("childViewId", childPageId);
                this.getView().showConfirm(String.valueOf(firmCommitMap.get("msg")), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("firmcommit"));
                return true;
            }
        }
        OperationResult operationResult;
        // Save passes the child's full data entity rather than the activity id, so the edits held
        // in the child model are what get saved. Every branch marks the operation with
        // currbizappid hstc.
        if ("saveincomeinfo".equals(opNumber)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            operationResult = OperationServiceHelper.executeOperate(opNumber, "hcss_incomeproofhandle",
                    new DynamicObject[]{getView().getView(childPageId).getModel().getDataEntity(true)}, option);
            if (operationResult.isSuccess()) {
                // 暂存成功，按钮变可见
                IncomeConstants.showMessage(this.getView(), opNumber);
                // A successful save reverses what modify did: commit and modify come back, save
                // and checkapprove are hidden, and the entry fields are locked again.
                currentView.setVisible(Boolean.TRUE, "act_firmcommit", "act_modify");
                currentView.setVisible(Boolean.FALSE, "act_save");
                // 暂存成功，审核意见隐藏
                childPageView.setVisible(Boolean.FALSE, "checkapprove");
                // 暂存成功，单据体字段控制为不可录入
                setEntryEnable(childPageView, rowFieldMap, false);
                currentView.sendFormAction(childPageView);
                currentView.updateView();
                return true;
            }
        } else if ("issued".equals(opNumber)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            // 开具成功后调用预览接口
            operationResult = OperationServiceHelper.executeOperate(opNumber, "hcss_incomeproofhandle", new Object[]{bizActiviyId}, option);
            if (operationResult.isSuccess()) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("pageId", getView().getPageId());
                params.put("opNumber", opNumber);
                params.put("operationResult", operationResult);
                Map<String, Object> previewMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService("IShareService", "previewIncomeProof", new Object[]{params});
                // A null reply from the preview service returns false without showing the
                // operation result.
                if (previewMap == null) {
                    return false;
                }
                List<FormShowParameter> paras = (List<FormShowParameter>) previewMap.get("paras");
                if (!CollectionUtils.isEmpty(paras)) {
                    for (FormShowParameter para : paras) {
                        this.getView().showForm(para);
                    }
                }
                return false;
            }
        } else {
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            // Handles every other operation, including a firm commit that passed its validator,
            // and shows the per-operation message on success.
            operationResult = OperationServiceHelper.executeOperate(opNumber, "hcss_incomeproofhandle", new Object[]{bizActiviyId}, option);
            if (operationResult.isSuccess()) {
                IncomeConstants.showMessage(this.getView(), opNumber);
                return true;
            }
        }

        // Reached only when the chosen operation failed, so its result is shown to the user and
        // false is returned.
        this.getView().showOperationResult(operationResult);
        return false;
    }

    /**
     * 构建单据体各行需锁定字段的映射
     */
    private Map<Integer, List<String>> getRowFieldMap(IFormView childPageView) {
        // Every row maps to the same shared two-field list. For example, three entry rows give
        // keys 0, 1 and 2, each mapping to checkvalue and entdescription. An empty entry gives an
        // empty map, so setEntryEnable changes nothing.
        List<String> fields = Arrays.asList("checkvalue", "entdescription");
        DynamicObjectCollection entryCol = childPageView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<Integer, List<String>> rowFieldMap = new HashMap<>(entryCol.size());
        for (int index = 0; index < entryCol.size(); index++) {
            rowFieldMap.put(index, fields);
        }
        return rowFieldMap;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the firmcommit prompt answered with Yes proceeds; any other answer leaves the
        // record untouched.
        if ("firmcommit".equals(callBackId) &&  messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String childPageId = getPageCache().get("childViewId");
            // If the cached child id is missing or its view is gone, the method logs and returns
            // without committing.
            if(StringUtils.isEmpty(childPageId) || this.getView().getView(childPageId) == null) {
                LOGGER.info("childPageId is null");
                return;
            }
            Long id = this.getView().getView(childPageId).getModel().getDataEntity().getLong("id");
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            // The commit runs by the child record's id. On success, the task is marked handled,
            // the message is shown and the view is refreshed; otherwise the failure result is
            // displayed.
            OperationResult operationResult = OperationServiceHelper.executeOperate("firmcommit", "hcss_incomeproofhandle", new Object[]{id}, option);
            if (operationResult == null) {
                return;
            }
            if (operationResult.isSuccess()) {
                TaskHandleService.getInstance().doSomethingsAfterHandled(getView(), getTaskId(), new HashMap<>());
                IncomeConstants.showMessage(this.getView(), "firmcommit");
                this.getView().updateView();
            }  else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * 根据行标设置单据体行字段锁定信息
     * @param rowFieldMap 单据体字段锁定信息
     */
    private void setEntryEnable(IFormView view, Map<Integer, List<String>> rowFieldMap, Boolean isEnable) {
        // Applies the enable flag row by row to the listed fields, so true unlocks and false locks
        // them for every mapped row.
        rowFieldMap.forEach((rowIndex, fields) -> view.setEnable(isEnable, rowIndex, fields.toArray(new String[0])));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // For childviewclose, a Map reply is read for opkey and success; any other reply counts as
        // the child returning no result.
        if ("childviewclose".equals(actionId)) {
            TaskCommonService taskCommonService = TaskCommonService.getInstance();
            if (returnData instanceof Map) {
                Map<String, Object> resultMap = (Map<String, Object>) returnData;
                String opkey = ObjectUtils.getStringValOfObject(resultMap.get("opkey"));
                boolean success = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
                // 不作操作成功时，通知任务已处理
                if (success && (DONOTHING_APPROVEFAIL.equals(opkey) || DONOTHING_APPROVEPASS.equals(opkey))) {
                    Map<String, Object> paramsMap = new HashMap<>();
                    if (DONOTHING_APPROVEFAIL.equals(opkey)) {
                        paramsMap.put("operationResultType", OperationResultType.TERMINATED.getValue());
                    }
                    TaskHandleService.getInstance().doSomethingsAfterHandled(getView(), getTaskId(), paramsMap);
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AbstractHRTaskDetailPlugin_0", "ssc-hstc-formplugin"));
                    // 不作操作操作成功，需要更新当前页面
                    taskCommonService.updateCurrentView(getView(), true, true, true);
                }
            } else {
                // 子页面未返回结果时，更新或关闭当前页面
                if (taskCommonService.ifUpdateCurrentView(getView())) {
                    taskCommonService.updateCurrentView(getView());
                } else {
                    taskCommonService.closeCurrentView(getView());
                }
            }
        } else if ("hcss_dealresign".equals(actionId)) {
            // Resign proceeds only when the dialog returns isOk true. The chosen law entity is
            // serialized to JSON with fastjson and passed with ignoreFlag 1 as operation
            // variables.
            if (null != returnData && (Boolean)((Map) returnData).get("isOk")) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("lawentity", JSON.toJSONString(((Map) returnData).get("lawentity")));
                option.setVariableValue("ignoreFlag", "1");
                option.setVariableValue("currbizappid", "hstc");
                // The child page id is read from the page cache under the key childPageId; if it
                // is absent or its view is gone, resign is not executed.
                String childPageId = getPageCache().get("childPageId");
                if(StringUtils.isEmpty(childPageId) || this.getView().getView(childPageId) == null) {
                    LOGGER.info("childPageId is null");
                    return;
                }
                Long id = this.getView().getView(childPageId).getModel().getDataEntity().getLong("id");
                OperationResult operationResult = OperationServiceHelper.executeOperate("resign", "hcss_incomeproofhandle", new Object[]{id}, option);
                LOGGER.info("operationResult info:{}", operationResult.getMessage());
                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        IncomeConstants.showMessage(this.getView(), "resign");
                    } else {
                        this.getView().showOperationResult(operationResult);
                    }
                }
            } else {
                LOGGER.info("operationResult returnData is null returnData:{}",returnData);
            }
        }else {
            // Any other action id is handed to the base plugin.
            super.closedCallBack(closedCallBackEvent);
        }
    }
}
