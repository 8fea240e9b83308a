/*
 * Detail-page plugin for a task at one of three electronic signing steps. showCustomBizView loads
 * the list row named by the activityNumber and activityId custom parameters. It then opens the
 * linked signapply bill in view status in the child form. callOperation turns an operation number
 * into an act_ key and runs it through ElectricSignService, and the closed and confirm callbacks
 * go to the same service. Unlike the list plugins, it passes null instead of itself and reads the
 * list key from activityNumber.
 */
package kd.ssc.hstc.formplugin.web.contract.electric;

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
import kd.bos.util.StringUtils;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

/**
 * 电子签章 节点 详情界面 插件
 *
 */
public class ElectricSignDetailEdit extends AbstractHRTaskDetailPlugin {

    private static final Log LOGGER = LogFactory.getLog(ElectricSignDetailEdit.class);

    @Override
    public boolean showCustomBizView(IFormView formView, long taskId, FormShowParameter childFormParameter, Map<String, Object> rpcResult) {
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        Long activityId = TaskApproveFormHelper.getCustomParam(this.getView(), "activityId", Long.class);
        // Both custom parameters must be present; otherwise the child form parameter is left
        // unchanged.
        if(activityId!=null && activityNumber!=null){

            //传主键进去，找到分录
            if ("hlcm_electric_beginlist".equals(activityNumber) ||
                    "hlcm_electric_csignlist".equals(activityNumber) ||
                    "hlcm_electric_checklist".equals(activityNumber)
            ) {
                // activityNumber doubles as the entity key to load, and activityId is the primary
                // key of the row in that list. Other activity numbers are skipped.
                DynamicObject activityListDy = BusinessDataServiceHelper.loadSingle(activityId, activityNumber);

                if(activityListDy!=null){
                    // The row's signapply reference gives the bill id. It is passed as the custom
                    // parameter id and, for a bill form, also as its primary key.
                    long pkId = activityListDy.getLong("signapply.id");
                    childFormParameter.setCustomParam("id",pkId);

                    if(childFormParameter instanceof BillShowParameter){
                        ((BillShowParameter) childFormParameter).setPkId(pkId);
                    }
                    childFormParameter.setStatus(OperationStatus.VIEW);

                }
            }

        }

        // Returns false on every path, whether or not the child parameter was changed.
        return false;
    }

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId, Map<String, Object> paramsMap) {
        if ("refresh".equals(opNumber)){
            currentView.updateView();
            return true;
        }
        // Example: archive becomes act_archive, the key form used by ContractService. act_archive
        // stays as it is, and a null opNumber stays null.
        if(opNumber!=null && !opNumber.startsWith("act_")){
            opNumber="act_"+opNumber;
        }
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");

        // Returns true after delegating, for every operation, not only refresh.
        ElectricSignService.getInstance().electricSignOpOfDetail(null,this.getView(),opNumber,activityNumber);
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        LOGGER.info("ElectricSignDetailEdit.closedCallBack(ClosedCallBackEvent closedCallBackEvent);ActionId : {} ; activityNumber : {} ", actionId,activityNumber);
        // Without an activityNumber, nothing is delegated and the event is only logged.
        if (StringUtils.isNotEmpty(activityNumber)) {
            LOGGER.info("ElectricSignDetailEdit -- closedCallBack return data {}--", returnDataObj);
            ElectricSignService.getInstance().closedCallBack(closedCallBackEvent, this.getView(), activityNumber,null);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");
        if(messageBoxClosedEvent.getCallBackId()!=null){
            LOGGER.info("ElectricSignDetailEdit.confirmCallBack();CallBackId : {} ; activityNumber : {} ", messageBoxClosedEvent.getCallBackId(),activityNumber);

        }
        if(messageBoxClosedEvent.getResult()!=null){
            LOGGER.info("ElectricSignDetailEdit.confirmCallBack();Result : {}", messageBoxClosedEvent.getResult());
        }

        // Same guard as in closedCallBack: the two log lines above run regardless, but delegation
        // needs an activityNumber.
        if (StringUtils.isNotEmpty(activityNumber)) {
            ElectricSignService.getInstance().confirmCallBack(messageBoxClosedEvent, this.getView(), activityNumber,null);
        }
    }
}
