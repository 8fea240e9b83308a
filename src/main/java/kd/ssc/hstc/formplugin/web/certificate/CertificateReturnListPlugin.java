/*
 * List plugin for certificate-return tasks, with one toolbar action for return registration.
 * beforeItemClick first checks the return permission. It then cancels the click when any selected
 * task is not in the to-be-audited state, using getWaitTasks. itemClick runs the same query again
 * to collect bill ids and opens the return-registration box. When that box closes, closedCallBack
 * passes the returned ids to TaskHandleService for after-processing. The hyperlink and F7 filter
 * hooks mirror the lending list: they open task details and adjust the pickers offered in the
 * filter panel.
 */
package kd.ssc.hstc.formplugin.web.certificate;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

public class CertificateReturnListPlugin extends BizTaskCommonList {

    private static final String BUT_ACT_CERTRETURNREG = "act_certreturnreg";

    private static final String HYPER_LINK_CONCERT_TYPE_NAME = "soefam_certificate_concerttype_name";

    private static final String FIELD_MANAGEORG = "manageorg";// 所属组织字段

    private static final Long STRUCT_ID = 1040L;

    private static final String PAGE_HRPI_PERSON = "hrpi_person";

    private static final String PAGE_HRPI_PERSONF7QUERY = "hrpi_personf7query";

    private static final String PAGE_SOEFAM_CERTIFICATE = "soefam_certificate";

    private static final String PERM_RETURN_ID = "3JW5GI1H5H69";

    private static final String CALLBACK_CERTIFICATE_RETURN="certificateReturnCallBack";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration the return button's clicks would not reach beforeItemClick and
        // itemClick.
        addItemClickListeners(BUT_ACT_CERTRETURNREG);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only this field's link opens the detail page and is cancelled; other links keep the
        // platform's handling.
        if(HYPER_LINK_CONCERT_TYPE_NAME.equals(fieldName)) {
            super.openDetailPage(args);
            args.setCancel(true);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // A substring match on the field key, so names that merely contain manageorg also qualify.
        if(fieldName.contains(FIELD_MANAGEORG)) {
            Map<String,Object> customParams = args.getCustomParams();
            customParams.put("struct_project_is_to_all_areas","true");
            List<Long> ids = Collections.singletonList(STRUCT_ID);
            // The single id is sent as a JSON array string, for example "[1040]".
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            customParams.put("custom_parent_f7_prop", FIELD_MANAGEORG);
        }
        String refEntityId = args.getRefEntityId();
        // Person pickers based on the F7 query entity are switched to the plain person entity.
        if (PAGE_HRPI_PERSONF7QUERY.equals(refEntityId)) {
            args.setRefEntityId(PAGE_HRPI_PERSON);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BUT_ACT_CERTRETURNREG.equals(itemKey)) {
           // Unlike the lending list, there is no super-user bypass; only the permission item
           // check decides.
           boolean hasPerm = SSCPermissionServiceHelper.checkPer(getView(), PAGE_SOEFAM_CERTIFICATE, PERM_RETURN_ID);
           if (!hasPerm) {
               evt.setCancel(true);
           }
        }
        super.beforeItemClick(evt);
        // Returning here skips the state query when the permission check or the super call has
        // already cancelled the click.
        if(evt.isCancel()){
            return;
        }
        ListSelectedRowCollection selectedRows = ((ListView)getView()).getSelectedRows();
        List<Object> taskIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // This query runs for every toolbar item that was not cancelled, before the item key is
        // checked.
        DynamicObjectCollection waitTasks = this.getWaitTasks(taskIds);
        if(BUT_ACT_CERTRETURNREG.equals(itemKey)){
            // More selected ids than waiting tasks means at least one selected task is not
            // to-be-audited. For example, 4 selected with 3 waiting gives 4 > 3, so the click is
            // cancelled and a tip is shown.
            if(taskIds.size() >waitTasks.size()){
                evt.setCancel(true);
                this.getView().showTipNotification( ResManager.loadKDString("只有“待处理”状态的任务才可以操作归还登记。",
                        "CertificateReturnListPlugin_0",
                        "ssc-hstc-formplugin"));
            }
        }
    }

    /**
     * Returns the tasks among the given ids that are in the to-be-audited state, with only their
     * bill long id and person id loaded.
     */
    public DynamicObjectCollection getWaitTasks(List<Object> taskIds){
        QFilter qFilter = new QFilter("id", "in", taskIds);
        qFilter.and(new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue()));
        return TaskService.getInstance().queryTaskData(qFilter.toArray(), "billlongid,personid", true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((ListView)getView()).getSelectedRows();

        List<Object> taskIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The query is repeated because beforeItemClick keeps no result for this method to reuse.
        DynamicObjectCollection waitTasks = this.getWaitTasks(taskIds);
        List<Long> billLongIds= waitTasks.stream().map(e-> e.getLong("billlongid")).collect(Collectors.toList());

        if(BUT_ACT_CERTRETURNREG.equals(itemKey)){

            FormShowParameter formShowParameter =
                    (FormShowParameter) HRServiceHelper.invokeSIHCSoefamService("ICertificateMgService",
                            "showCertHandleBox", new Object[]{"soefam_certreturnregbox",billLongIds});
            // The callback key differs from the button key, and closedCallBack matches on this
            // key.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,CALLBACK_CERTIFICATE_RETURN));
            // The box is told to skip its own permission check, since beforeItemClick has already
            // gated the action.
            formShowParameter.setCustomParam("ignorePerm", "1");
            getView().showForm(formShowParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(CALLBACK_CERTIFICATE_RETURN.equals(actionId) && closedCallBackEvent.getReturnData() != null){
            List<Long> taskIdList=( List<Long>) SerializationUtils.deSerializeFromBase64((String)closedCallBackEvent.getReturnData());
            // A null or empty id list triggers no after-processing.
            if (taskIdList != null  && taskIdList.size()>0) {
                Map<String, Object> paramsMap = new HashMap(8);
                paramsMap.put("isFromList", Boolean.TRUE);
                paramsMap.put("operationResultType", OperationResultType.PROCESSED.getValue());
                TaskHandleService.getInstance().doSomethingsAfterHandled(this.getView(), taskIdList, paramsMap);
            }
        }
    }
}
