/*
 * Detail page plugin for onboarding collaboration tasks that handles the commit operation itself
 * and leaves all others to the base plugin. Commit is checked twice before the business bill's
 * commit runs through the child page: first that the task is still in handling state, then with
 * the task handling validation. The task is completed in closedCallBack only when the child page
 * closes with a successful commit result. All other close events go to the base plugin.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.TaskApproveHrConstants;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * <p>
 * 类描述：入离职-协同处理详情编辑页面
 */
public class OnbrdCollaborateDetailEdit extends AbstractHRTaskDetailPlugin implements TaskApproveHrConstants {

    private static final String DONOTHING_COMMIT = "donothing_commit";

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActivityId, Map<String, Object> paramsMap) {
        if (DONOTHING_COMMIT.equals(opNumber)) {
            Long taskId = this.getTaskId();
            // 校验任务是否处于处理中状态
            if (!TaskService.getInstance().opValidateTaskIsHandlingState(currentView, Lists.newArrayList(taskId))) {
                TaskCommonService.getInstance().updateCurrentView(currentView, true, true, true);
                return false;
            }
            // 操作校验
            List<String> errors = TaskHandleService.getInstance().validateBeforeHandling(currentView, taskId, new HashMap<>());
            if (!CollectionUtils.isEmpty(errors)) {
                return false;
            }
            String childPageId = ObjectUtils.getStringValOfObject(paramsMap.get("childPageId"));
            // 直接调用业务单据的协同提交操作
            Tuple<OperationResult, List<Object>> tuple = TaskCommonService.getInstance().invokeBizOperationAndSendAction(currentView,

                    entityNumber, childPageId, opNumber, null);
            // A null operation result is treated as failure; finishing the task is left to
            // closedCallBack when the child page reports back.
            return tuple.item1 != null && tuple.item1.isSuccess();
        } else {
            return super.callOperation(currentView, entityNumber, opNumber, bizActivityId, paramsMap);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("childviewclose".equals(actionId)) {
            TaskCommonService taskCommonService = TaskCommonService.getInstance();
            // 用于接收子页面关闭时的返回数据
            if (returnData instanceof Map) {
                Map<String, Object> resultMap = (Map<String, Object>) returnData;
                String opkey = ObjectUtils.getStringValOfObject(resultMap.get("opkey"));
                boolean success = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
                // Only a successful commit finishes the task, shows the message and refreshes the
                // view, then returns so the base callback is skipped; every other case, including
                // non-map data, falls through to super.
                if (success && DONOTHING_COMMIT.equals(opkey)) {
                    IFormView formView = this.getView();
                    TaskHandleService.getInstance().doSomethingsAfterHandled(formView, this.getTaskId(), new HashMap<> ());
                    formView.showSuccessNotification(ResManager.loadKDString("提交成功","HomTaskDetailEdit_0", "ssc-hstc-formplugin"));
                    taskCommonService.updateCurrentView(formView, true, true, true);
                    return;
                }
            }
        }
        super.closedCallBack(closedCallBackEvent);
    }

}
