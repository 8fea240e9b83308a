/*
 * List plugin for certificate-lending tasks, driving two toolbar actions: lending registration and
 * ending a loan. Each click is first gated by a permission check in beforeItemClick. itemClick
 * then reads the selected rows' task ids and hands them to clickEventDetail. That method keeps
 * only tasks in the to-be-audited state and opens a handling box for their bill ids. The box's
 * close callback carries the action key, so closedCallBack can pass the returned ids to
 * TaskHandleService for after-processing. The hyperlink and F7 filter hooks adjust list navigation
 * and the pickers offered in the filter panel.
 */
package kd.ssc.hstc.formplugin.web.certificate;

import java.util.Collections;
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

/**
 * <p>证照借出——任务列表</p>
 *
 */
public class CertificateLendListPlugin extends BizTaskCommonList {
    private static final String HYPER_LINK_CONCERT_TYPE_NAME = "soefam_certificate_concerttype_name";

    /**
     * 借出登记
     */
    public static final String ACT_LENDINGREGISTRATION = "act_lendingregistration";

    /**
     * 终止借出
     */
    public static final String ACT_LENDINGTERMINATIO = "act_lendingterminatio";

    /**
     * Permission item number checked against the soefam_certificate entity before lending
     * registration may run.
     */
    public static final String LOANREGPERM = "3JW5EZBSO3HS";

    /**
     * Permission item number checked against the soefam_certificate entity before a loan may be
     * ended.
     */
    public static final String TERLENDPERM = "3JW5FQHXZAOP";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        // Only the certificate-type-name link opens the task detail page.
        if (HYPER_LINK_CONCERT_TYPE_NAME.equals(fieldName)) {
            super.openDetailPage(args);
        }
        // The event is cancelled after the super call for every hyperlink field, so no field here
        // falls through to the platform's default link handling.
        args.setCancel(true);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args)
    {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        // A substring match, so any filter field whose key contains manageorg gets these
        // parameters, not only the exact field.
        if (fieldName.contains("manageorg")) {
            Map<String, Object> customParams = args.getCustomParams();
            customParams.put("struct_project_is_to_all_areas", "true");
            List<Long> ids = Collections.singletonList(1040L);
            // The single structure id is passed as a JSON array string, so the list [1040] is sent
            // as "[1040]".
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            customParams.put("custom_parent_f7_prop", "manageorg");

        }

        String refEntityId = args.getRefEntityId();
        // Person pickers based on the F7 query entity are switched to the plain person entity.
        if ("hrpi_personf7query".equals(refEntityId)) {
            args.setRefEntityId("hrpi_person");
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Super users skip both permission checks below; for any other item key this flag is read
        // but not used.
        boolean superUser = SSCPermissionServiceHelper.isSuperUser();
        if (ACT_LENDINGREGISTRATION.equals(itemKey)) {
            boolean hasPermByPermItemNum = SSCPermissionServiceHelper.checkPer(getView(), "soefam_certificate",
                LOANREGPERM);
            if (!superUser && !(hasPermByPermItemNum)) {
                evt.setCancel(true);
            }
        } else if(ACT_LENDINGTERMINATIO.equals(itemKey)) {
            boolean hasPermByPermItemNum = SSCPermissionServiceHelper.checkPer(getView(), "soefam_certificate",
                TERLENDPERM);
            if (!superUser && !(hasPermByPermItemNum)) {
                evt.setCancel(true);
            }
        }
        // The super call still runs when this method has already cancelled the event.
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListView view = (ListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // The primary key of each selected list row is the task id used by clickEventDetail.
        List<Object> taskIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        clickEventDetail(itemKey, selectedRows, taskIds);

    }

    /**
     * The task query runs for every toolbar item, not only the two lending actions.
     */
    public void clickEventDetail(String itemKey, ListSelectedRowCollection selectedRows, List<Object> taskIds) {
        QFilter qFilter = new QFilter("id", "in", taskIds);
        qFilter.and(new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue()));
        // Only tasks whose id is in the selection and whose state is to-be-audited come back, with
        // their bill long id and person id.
        DynamicObjectCollection tasks = TaskService.getInstance().queryTaskData(qFilter.toArray(), "billlongid,personid", true);

        List<Long> billLongIds = tasks.stream().map(e -> e.getLong("billlongid")).collect(Collectors.toList());
        if (ACT_LENDINGREGISTRATION.equals(itemKey)) {
            // A larger selection than the matched task count means some selected row is not in the
            // to-be-audited state. For example, 3 selected rows with 2 matches gives 3 > 2, so a
            // tip is shown and no box opens.
            if (selectedRows.size() > tasks.size()) {
                getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以操作借出登记。",
                        "CertificateLendListPlugin_0", "ssc-hstc-formplugin"));
                return;
            }


            // The handling box is built by a soefam service from a box form id and the bill ids of
            // the matched tasks.
            FormShowParameter formShowParameter =
                    (FormShowParameter) HRServiceHelper.invokeSIHCSoefamService("ICertificateMgService",
                            "showCertHandleBox", new Object[] {"soefam_certlentoutregbox", billLongIds});

            // The action key set here is the one closedCallBack tests to route the box's return
            // data.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACT_LENDINGREGISTRATION));
            // The box is told to skip its own permission check, since beforeItemClick has already
            // gated the action.
            formShowParameter.setCustomParam("ignorePerm", "1");
            getView().showForm(formShowParameter);

        } else if (ACT_LENDINGTERMINATIO.equals(itemKey)) {
            if (selectedRows.size() > tasks.size()) {
                getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以操作终止借出。",
                        "CertificateLendListPlugin_1", "ssc-hstc-formplugin"));
                return;
            }

            FormShowParameter formShowParameter =
                    (FormShowParameter) HRServiceHelper.invokeSIHCSoefamService("ICertificateMgService",
                            "showCertHandleBox", new Object[] {"soefam_certoverregbox", billLongIds});
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACT_LENDINGTERMINATIO));
            formShowParameter.setCustomParam("ignorePerm", "1");
            getView().showForm(formShowParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // A box closed without data (nothing registered) passes nothing on.
        if ((ACT_LENDINGREGISTRATION.equals(actionId) || ACT_LENDINGTERMINATIO.equals(actionId))
                && closedCallBackEvent.getReturnData() != null) {
            // Return data is the Base64-serialised list of handled ids, as the return box gives it.
            List<Long> returnData = (List<Long>) SerializationUtils.deSerializeFromBase64((String) closedCallBackEvent.getReturnData());
            // isFromList marks the call as coming from a list, and the result type reports the
            // returned tasks as processed.
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("isFromList", true);
            paramsMap.put("operationResultType", OperationResultType.PROCESSED.getValue());
            TaskHandleService.getInstance().doSomethingsAfterHandled(getView(), returnData, paramsMap);
        }
    }
}
