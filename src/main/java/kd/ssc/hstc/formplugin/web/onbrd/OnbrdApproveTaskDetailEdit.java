/*
 * Task detail page plugin for information-review processing that routes each operation of the
 * embedded business page. Reject and fail ask the HR service for a form and open it either as a
 * popup or inside the child page. Pass is validated and run directly on the business bill. Submit,
 * notice and other operations go through the base plugin with success messages attached. When the
 * popup or child page closes, closedCallBack finishes the task, pends it after a successful
 * reject, or refreshes or closes the view. Closing the detail page first routes a close operation
 * to the child page unless the page cache says to skip that check.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.business.servicehelper.SSCServiceHelper;
import kd.ssc.hstc.common.CallOpShowTypeEnum;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 信息审核流程编辑页面（流程处理）
 * 
 */
public class OnbrdApproveTaskDetailEdit extends AbstractHRTaskDetailPlugin {

	private static final Log LOGGER = LogFactory.getLog(OnbrdApproveTaskDetailEdit.class);

	private static final String ACTIONID_APPROVEREJECT = "approvereject";

	private static final String DONOTHING_SUBMIT = "donothing_submit";

	private static final String DONOTHING_NOTICE = "donothing_notice";

	private static final String DONOTHING_APPROVEREJECT = "donothing_approvereject";

	private static final String DONOTHING_APPROVEFAIL = "donothing_approvefail";

	private static final String DONOTHING_APPROVEPASS = "donothing_approvepass";

	/**
	 * 获取自定义按钮信息
	 * 
	 * @param formView   表单视图
	 * @param buttonInfo 原按钮基本信息
	 */
	@Override
	public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfo) {
		// When the task is pending, auto-pended and at the onboarding review activity, the
		// original buttons are returned unchanged instead of the base plugin's custom set.
		boolean ifPending = TaskApproveFormHelper.getCustomParam(this.getView(), "ifPending", Boolean.class);
		boolean ifAutoPending = TaskApproveFormHelper.getCustomParam(this.getView(), "ifAutoPending", Boolean.class);
		String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
		if (ifPending && ifAutoPending && "hom_onbrdapprove".equals(activityNumber)) {
			return buttonInfo;
		}
		return super.getCustomBtnInfos(formView, buttonInfo);
	}

	@Override
	public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId,
			Map<String, Object> paramsMap) {
		String childPageId = ObjectUtils.getStringValOfObject(paramsMap.get("childPageId"));
		// Reject and fail need input in a form first, so they return once it is shown; the task is
		// finished later in closedCallBack.
		if (DONOTHING_APPROVEREJECT.equals(opNumber) || DONOTHING_APPROVEFAIL.equals(opNumber)) {
			return this.callOperationPop(currentView, entityNumber, opNumber, bizActiviyId, childPageId);
		} else if (DONOTHING_APPROVEPASS.equals(opNumber)) {
			// 操作校验
			List<String> errorMsgs = TaskHandleService.getInstance().validateBeforeHandling(this.getView(),
					this.getTaskId(), new HashMap<>());
			// Any validation message blocks the pass operation, and nothing is run on the business
			// bill.
			if (!CollectionUtils.isEmpty(errorMsgs)) {
				return false;
			}
			// 直接调用业务单据的审批通过操作
			Tuple<OperationResult, List<Object>> tuple = TaskCommonService.getInstance()
					.invokeBizOperationAndSendAction(currentView, entityNumber, childPageId, opNumber, null);
			// Success requires a non-null operation result that reports success; a null first item
			// counts as failure.
			return tuple.item1 != null && tuple.item1.isSuccess();
		} else {
			// childPageId is written back as a string so the base plugin receives it in the same
			// form read above.
			paramsMap.put("childPageId", childPageId);
			if (DONOTHING_SUBMIT.equals(opNumber)) {
				paramsMap.put("successMsg",
						ResManager.loadKDString("提交成功", "HomTaskDetailEdit_0", "ssc-hstc-formplugin"));
			} else if (DONOTHING_NOTICE.equals(opNumber)) {
				paramsMap.put("successMsg",
						ResManager.loadKDString("提醒成功", "HomTaskDetailEdit_1", "ssc-hstc-formplugin"));
			}
			boolean isSuccess = super.callOperation(currentView, entityNumber, opNumber, bizActiviyId, paramsMap);
			// Only a successful submit cancels the pend; the service result is only logged, so a
			// failed cancel does not change the return value.
			if (DONOTHING_SUBMIT.equals(opNumber) && isSuccess) {
				// 提交成功后取消暂挂
				Map<String, Object> resultMap = SSCServiceHelper.cancelPendTask(this.getTaskId());
				LOGGER.info("resultMap:{}", resultMap);
			}
			// Notice leaves the view as it is; every other operation in this branch refreshes it,
			// whether or not it succeeded.
			if (!DONOTHING_NOTICE.equals(opNumber)) {
				TaskCommonService.getInstance().updateCurrentView(this.getView(), false, false, false);
			}
			return isSuccess;
		}
	}

	/**
	 * 根据操作获取表单参数并弹出对应表单
	 */
	private boolean callOperationPop(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId, String childPageId) {
		// 弹窗下一个跳转界面
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
		// The child page id is handed to the HR service inside the params map when building the
		// show parameter.
		params.put("pageId", childPageId);
		Map<String, Object> resultMap = (Map<String,
				Object>) HRServiceHelper.invokeHRHomService("IShowFormService", "getShowParameterByOp",
						new Object[]{entityNumber, opNumber, bizActiviyId, params});

		boolean ifSuccess = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
		String msg = ObjectUtils.getStringValOfObject(resultMap.get("errmsg"));

		// A failed lookup shows the service's errmsg and returns without opening anything.
		if (!ifSuccess) {
			currentView.showErrorNotification(msg);
			return false;
		}
		String showType = ObjectUtils.getStringValOfObject(resultMap.get("showtype"));

		if (CallOpShowTypeEnum.SHOW_FORM.getValue().equals(showType)) {
			// 显示表单
			FormShowParameter formShowParameter = (FormShowParameter) resultMap.get("formshowparameter");
			// 审批退回：弹窗关闭后回调当前页面处理
			if ("hom_collectapproveing".equals(entityNumber) && DONOTHING_APPROVEREJECT.equals(opNumber)) {
				formShowParameter.setCloseCallBack(new CloseCallBack("kd.ssc.hstc.formplugin.web.HRTaskDetailEdit",
						ACTIONID_APPROVEREJECT));
				formShowParameter.setCustomParam("showway", "hstc");
				currentView.showForm(formShowParameter);
			} else {
				// 在子页面中弹出表单
				IFormView childView;
				// Other forms open from the child page, and sendFormAction then pushes the child
				// view's actions out through the current view.
				childView = currentView.getViewNoPlugin(childPageId);
				childView.showForm(formShowParameter);
				currentView.sendFormAction(childView);
			}
		} else {
			// Non-form show types are shown as messages; the return value is still the lookup's
			// success flag.
			CallOpShowTypeEnum.showMsg(currentView, showType, msg);
		}
		return ifSuccess;
	}

	/**
	 * 处理弹窗及子页面关闭后的回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		String actionId = closedCallBackEvent.getActionId();
		// Return data is compared as a string, so only the exact value success triggers the
		// automatic pend.
		if (ACTIONID_APPROVEREJECT.equals(actionId) && "success".equals(ObjectUtils.getStringValOfObject(returnData))) {
			// 审批退回成功后自动暂挂任务
			Map<String, Object> resultMap = SSCServiceHelper.autoPendTask(this.getTaskId());
			LOGGER.info("resultMap:{}", resultMap);
			this.getView().updateView();
		} else if ("childviewclose".equals(actionId)) {
			TaskCommonService taskCommonService = TaskCommonService.getInstance();
			// 用于接收:审批不通过/审批通过弹窗的返回数据
			if (returnData instanceof Map) {
				Map<String, Object> resultMap = (Map<String, Object>) returnData;
				String opkey = ObjectUtils.getStringValOfObject(resultMap.get("opkey"));
				boolean success = ObjectUtils.getBooleanValOfObject(resultMap.get("success"));
				if (success && (DONOTHING_APPROVEFAIL.equals(opkey) || DONOTHING_APPROVEPASS.equals(opkey))) {
					Map<String, Object> paramsMap = new HashMap<>();
					if (DONOTHING_APPROVEFAIL.equals(opkey)) {
						paramsMap.put("operationResultType", OperationResultType.TERMINATED.getValue());
					}
					TaskHandleService.getInstance().doSomethingsAfterHandled(this.getView(), this.getTaskId(), paramsMap);
					this.getView().showSuccessNotification(
							ResManager.loadKDString("操作成功", "AbstractHRTaskDetailPlugin_0", "ssc-hstc-formplugin"));
					taskCommonService.updateCurrentView(this.getView(), true, true, true);
				}
			} else if (taskCommonService.ifUpdateCurrentView(this.getView())) {
				// 需要刷新当前页面
				taskCommonService.updateCurrentView(this.getView());
			} else {
				// 关闭当前页面
				taskCommonService.closeCurrentView(this.getView());
			}
		} else {
			// Any other action id falls back to the base plugin.
			super.closedCallBack(closedCallBackEvent);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
		IFormView detailView = this.getView();
		// When the skip flag is set, the close goes through without routing a close operation to
		// the child page again.
		boolean ifSkipCheck = ObjectUtils
				.getBooleanValOfObject(detailView.getPageCache().get("childview_closeskipcheck"));
		if (ifSkipCheck) {
			return;
		}
		String childPageId = detailView.getPageCache().get("childPageId");
		IFormView childView = null;
		try {
			// A failure to obtain the child view is only logged, leaving childView null so the
			// close proceeds normally.
			childView = detailView.getViewNoPlugin(childPageId);
		} catch (Throwable throwable) {
			LOGGER.error(throwable);
		}
		if (childView != null) {
			try {
				String pageNumber = detailView.getFormShowParameter().getCustomParam("activityNumber");
				// Cancel is set before the close operation runs so the detail page stays open
				// while the child page handles close; if that call throws, the cancel is lifted
				// and the page closes anyway.
				beforeClosedEvent.setCancel(true);// 先阻断
				TaskCommonService.getInstance().invokeBizOperationAndSendAction(detailView, pageNumber,
						childPageId, "close", null);// 再关闭
			} catch (Throwable throwable) {
				LOGGER.error(throwable);
				beforeClosedEvent.setCancel(false);// 释放掉
			}
		}
	}

}
