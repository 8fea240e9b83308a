/*
 * Task-detail plugin for paper-sign tasks. When the embedded business view is built, it opens the
 * sign application behind the task in view mode. Operations and dialog callbacks are forwarded to
 * PaperSignService together with the activity number read from the view's custom parameters. It
 * passes null where the list plugins pass themselves.
 */
package kd.ssc.hstc.formplugin.web.contract.papersign;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

/**
 * description: 合同纸质稿任务详情表单插件
 *
 */
public class PaperSignDetailEdit extends AbstractHRTaskDetailPlugin {
    private static final Log LOGGER = LogFactory.getLog(PaperSignDetailEdit.class);

    @Override
    public boolean showCustomBizView(IFormView formView, long taskId, FormShowParameter childFormParameter,
        Map<String, Object> rpcResult) {
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        Long activityId = TaskApproveFormHelper.getCustomParam(this.getView(), "activityId", Long.class);
        // Both parameters must be present, and the number must be one of the three paper-sign list
        // entities. Otherwise the child parameter is left unchanged.
        if (activityId != null && activityNumber != null) {
            if ("hlcm_paper_beginlist".equals(activityNumber)
                || "hlcm_paper_complist".equals(activityNumber)
                || "hlcm_paper_checklist".equals(activityNumber)) {
                // The activity number doubles as the entity key. For example, number
                // hlcm_paper_checklist with id 42 loads record 42 of the check list.
                DynamicObject activityListDy =
                    BusinessDataServiceHelper.loadSingle(activityId, activityNumber);
                if (activityListDy != null) {
                    // 以签署申请单的主键查看业务单据
                    long pkId = activityListDy.getLong("signapply.id");
                    // The sign application id is set both as the custom param id and, for bill
                    // parameters, as the primary key, so the child shows that application
                    // read-only.
                    childFormParameter.setCustomParam("id", pkId);
                    if (childFormParameter instanceof BillShowParameter) {
                        ((BillShowParameter) childFormParameter).setPkId(pkId);
                    }
                    childFormParameter.setStatus(OperationStatus.VIEW);
                }
            }
            // Every path returns false, whether or not a record was found.
            return false;
        }
        return false;
    }

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId,
        Map<String, Object> paramsMap) {

        // refresh only redraws the current view and bypasses the service.
        if ("refresh".equals(opNumber)) {
            currentView.updateView();
            return true;
        }
        // Operation numbers reach the service with an act_ prefix: stopsign becomes act_stopsign,
        // act_stopsign stays unchanged, and null passes through as null.
        if (opNumber != null && !opNumber.startsWith("act_")) {
            opNumber = "act_" + opNumber;
        }
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        PaperSignService.getInstance().paperSignOpOfDetail(null, this.getView(), opNumber, activityNumber);
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        PaperSignService.getInstance().closedCallBack(closedCallBackEvent, this.getView(), activityNumber,null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        PaperSignService.getInstance().confirmCallBack(messageBoxClosedEvent, this.getView(),activityNumber,null);
    }
}
