/*
 * Plugin for the task detail page of a hom_onbrdcollect bill. Before the form opens, it asks the
 * HR service whether the bill may be opened for the activity and cancels the open with the
 * returned message if not. It shapes the custom buttons: an admin origin gets none, and a pending
 * task loses its submit button. It intercepts the donothing_submit operation: it checks the task
 * state, runs the pre-handling validation, then starts the business operation on the child page.
 * That operation's outcome arrives later as a childviewclose callback, where the after-handling
 * step, the success notice and the view refresh run.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.TaskApproveHrConstants;
import kd.sdk.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

/**
 * 发出入职清单单据编辑页
 */
public class OnbrdCollectDetailEdit extends AbstractHRTaskDetailPlugin implements TaskApproveHrConstants {

    /**
     * Operation key that this page both intercepts in callOperation and recognises in the
     * child-close callback, so the two must use the same value.
     */
    private static final  String DONOTHING_SUBMIT = "donothing_submit";


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        //增加对查看页面无编辑权限的判断（直接在超链接跳转处屏蔽掉跳转事件）
        Long bizActivityId = ObjectUtils.getLongValOfObject(formShowParameter.getCustomParam("activityId"));

        // Asks the HR service for show parameters as if a hyperlink in the bill list were clicked,
        // passing the entity number, the activity id and no extra parameters; the reply map
        // carries "success" and "errmsg".
        Map<String, Object> resultMap = (Map<String, Object>) HRServiceHelper.invokeHRHomService("IShowFormService", "getShowParameterByOp",
                new Object[]{"hom_onbrdcollect", "billListHyperLinkClick", bizActivityId, Collections.emptyMap()});

        boolean ifSuccess = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
        String msg = ObjectUtils.getStringValOfObject(resultMap.get("errmsg"));

        // A refused check cancels the open and shows the service's error message instead of the
        // form.
        if (!ifSuccess){
            args.setCancel(true);
            args.setCancelMessage(msg);
        }

    }

    @Override
    public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfos) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object paramForm = formShowParameter.getCustomParam("from");
        // The "from" parameter is compared as a string; an admin origin returns an empty list, so
        // no custom buttons are shown.
        if ("admin".equals(ObjectUtils.getStringValOfObject(paramForm))) {
            return Collections.emptyList();
        }

        // A pending task keeps every button except submit; the list passed in is changed in place
        // and returned without the base class processing.
        boolean ifPending = TaskApproveFormHelper.getCustomParam(formView, "ifPending", Boolean.class);
        if (ifPending) {
            buttonInfos.removeIf(buttonInfo -> "submit".equals(buttonInfo.get("btnkey")));
            return buttonInfos;
        }
        return super.getCustomBtnInfos(formView, buttonInfos);
    }

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActivityId,
                                 Map<String, Object> paramsMap) {
        // Only donothing_submit is handled here; every other operation goes to the base class
        // unchanged.
        if (DONOTHING_SUBMIT.equals(opNumber)) {

            // 校验当前任务所处的阶段
            Long taskId = getTaskId();
            // The validator takes a list, so the single task id is wrapped into a one-element
            // list.
            boolean validateResult = TaskService.getInstance().opValidateTaskIsHandlingState(currentView, Lists.newArrayList(taskId));
            if (!validateResult) {
                // When the task is no longer in a handling state, the view is refreshed and false
                // reports that the operation did not run.
                TaskCommonService.getInstance().updateCurrentView(currentView, true, true, true);
                return false;
            }

            // 处理前校验当前任务
            List<String> errors = TaskHandleService.getInstance().validateBeforeHandling(currentView, taskId, new HashMap<>());
            // Any returned error message stops the submit before the business operation starts.
            if (!CollectionUtils.isEmpty(errors)) {
                return false;
            }
            // childPageId names the embedded bill page that the operation is sent to.
            String childPageId = ObjectUtils.getStringValOfObject(paramsMap.get("childPageId"));
            Tuple<OperationResult, List<Object>> tuple = TaskCommonService.getInstance().invokeBizOperationAndSendAction(
                    currentView, entityNumber, childPageId, opNumber, null);
            // A null result counts as failure, as does an unsuccessful one; success here only
            // means the action was sent, and the finishing steps wait for the child-close
            // callback.
            return tuple.item1 != null && tuple.item1.isSuccess();
        }
        return super.callOperation(currentView, entityNumber, opNumber, bizActivityId, paramsMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Child pages report back under the action id childviewclose, with a map holding the
        // operation key ("opkey") and its outcome ("success").
        if ("childviewclose".equals(actionId)) {
            TaskCommonService taskCommonService = TaskCommonService.getInstance();
            if (returnData instanceof Map) {
                Map<String, Object> resultMap = (Map<String, Object>) returnData;
                String opKey = ObjectUtils.getStringValOfObject(resultMap.get("opkey"));
                boolean success = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
                // Only a successful submit is finished here and returns early, skipping the base
                // close handling; failures and other operations fall through to the base class.
                if (success && DONOTHING_SUBMIT.equals(opKey))  {
                    IFormView formView = this.getView();
                    // Unlike the list commit, the after-handling step gets this page's single task
                    // id and no extra parameters.
                    TaskHandleService.getInstance().doSomethingsAfterHandled(formView, getTaskId(), new HashMap<>());
                    formView.showSuccessNotification(ResManager.loadKDString("提交成功", "HomTaskDetailEdit_0", "ssc-hstc-formplugin"));
                    taskCommonService.updateCurrentView(formView, true, true, true);
                    return;
                }
            }
        }
        super.closedCallBack(closedCallBackEvent);
    }
}
