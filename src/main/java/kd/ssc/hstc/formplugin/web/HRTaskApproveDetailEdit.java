/*
 * Runs the HR shared-service task approval form. It embeds the task's business bill in a
 * container, shows pass, reject or pause controls according to the task state and pool, and
 * submits the chosen decision to the service layer. beforeBindData copies the custom parameters
 * into the page cache once, and almost every later handler reads the task id, bill type, state and
 * pool type back from that cache. doOpenStandardBillView caches the embedded bill's page id as
 * "pageID", which save, submit and the proxy toolbar buttons use to reach the sub view. The
 * opinion, pending reason, reject reason and reject-to-node dialogs return through closedCallBack,
 * which fills the model and cache values that save and submit read later.
 */
package kd.ssc.hstc.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.hstc.business.repository.TaskAppropinionsRepository;
import kd.ssc.hstc.business.repository.TaskDecisionitemRepository;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.repository.TaskParamcontrolRepository;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.business.repository.TaskbillChildRepository;
import kd.ssc.hstc.business.repository.TaskbillRepository;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.business.service.TaskApproveService;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.service.WorkflowService;
import kd.ssc.hstc.business.servicehelper.SSCServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.common.enums.ApproveOriginEnum;
import kd.ssc.hstc.formplugin.web.common.TaskApproveHrBaseFormPlugin;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.detail.enums.MsgTypeEnum;
import kd.ssc.hstc.formplugin.web.detail.util.BillAttributeControlUtil;
import kd.ssc.hstc.formplugin.web.detail.util.LogBuildUtil;
import kd.ssc.hstc.formplugin.web.detail.util.WithdrawalSelectorUtil;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 审批单据编辑界面
 */
public class HRTaskApproveDetailEdit extends TaskApproveHrBaseFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(HRTaskApproveDetailEdit.class);

    /**
     * List form opened by openPendingDialog to choose pending reasons; its close callback action
     * is "rePending".
     */
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * Close callback action id of the opinion template picker; closedCallBack matches it to write
     * the chosen texts into the opinion field.
     */
    private static final String CBK_CHOSE_OPINION = "chooseOpinion";
    /**
     * Page cache key that records whether the current decision item must be entered; doSubmitNew
     * blocks a reject when the key holds IS_MUSTINPUT and no item is chosen.
     */
    private static final String FIELD_ISMUSTINPUT = "isMustInput";
    /**
     * Cached under FIELD_ISMUSTINPUT when the current decision item is required; doSubmitNew
     * compares the cache with the literal "0", which must stay equal to this value.
     */
    private static final String IS_MUSTINPUT = "0";
    /**
     * Cached under FIELD_ISMUSTINPUT when the current decision item is optional or hidden.
     */
    private static final String IS_NOT_MUSTINPUT = "1";
    /**
     * One key serves as the reject-to-node field, its click listener and its visibility toggles,
     * so renaming it affects all three.
     */
    private static final String DECISION_REJECTION = "decisionrejection";
    /**
     * Label that collapses the approval operation panel; together with LABEL_UNFOLD_OP, only one
     * of the pair is visible at a time, as set by unfoldOperation.
     */
    private static final String LABEL_FOLD_OP = "foldapproveop";
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

    @Override
    public void initialize() {
        // The base class is initialised first, so the listeners below are added on top of the ones
        // it registers.
        super.initialize();

        TextEdit opinionField = this.getControl("opinion");
        // Clicking the opinion field's button reaches click() with key "opinion", which opens the
        // opinion template picker.
        opinionField.addButtonClickListener(this);
        // Each key listed here is routed to click(); a control that is not listed never reaches
        // the branches there.
        this.addClickListeners("save", "submit", "submitandnext", "cancelpending", "cancelrescan", "nexttask", "pendingopinion", "rescanopinion", "approvalrecordtabpage", "pauserecordpanel", "withdrawal", DECISION_REJECTION);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The task id comes from the show parameters, because the page cache may not be filled yet
        // when listeners are registered.
        Long taskId = TaskApproveFormHelper.getCustomParam(getView(), "taskid", Long.class);
        // Both lookups run once, at registration; the lambda below captures their results, so the
        // F7 filter uses these values for every later opening.
        Map<String, List<Long>> billInfo = WorkflowService.getTaskBillInfo(Collections.singletonList(taskId));
        List<Long> relationIds = WorkflowService.getDecisionItemId(Collections.singletonList(taskId));

        BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
        curDecisionItem.addBeforeF7SelectListener(event -> {
            // With no linked decision items, no filter is added and the picker lists everything
            // the base data rules allow. With links, it is limited to those ids and to decision
            // items visible to the task's shared service center; billInfo.get("sscid").get(0)
            // requires that the lookup returned at least one center id.
            if (!CollectionUtils.isEmpty(relationIds)) {
                QFilter idFilter = new QFilter("id", "in", relationIds);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                event.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });

        BasedataEdit pendingopinions = this.getControl("pendingopinions");
        // This plugin itself filters the pending reason picker in beforeF7Select and turns the
        // selection into text in afterF7Select.
        pendingopinions.addBeforeF7SelectListener(this);
        pendingopinions.addAfterF7SelectListener(this);

        // The fold and unfold labels are clickable controls whose clicks go to click(), which
        // calls unfoldOperation.
        this.addClickListeners(LABEL_FOLD_OP, LABEL_UNFOLD_OP);
    }

    @Override
    public FormShowParameter doOpenStandardBillView() {
        // 打开单据, 需要根据类型进行判断
        String billID = TaskApproveFormHelper.getCustomParam(getView(), "billid", String.class);
		// The bill number doubles as the form to open when no bind form is passed.
		String metadatatType = TaskApproveFormHelper.getCustomParam(getView(), "billnumber", String.class);
		String bindform = TaskApproveFormHelper.getCustomParam(getView(), "bindform", String.class);
		// 获取任务id
        Long taskid = TaskApproveFormHelper.getCustomParam(getView(), "taskid", Long.class);
		// 获取任务池标识
        String pooltype = TaskApproveFormHelper.getCustomParam(getView(), "pooltype", String.class);
        String pooltypeMyTask = TaskApproveFormHelper.getCustomParam(getView(), "pooltype-mytask", String.class);
        // ifProcessing is unboxed to a primitive boolean, so the form must be opened with this
        // parameter set.
        boolean ifProcessing = TaskApproveFormHelper.getCustomParam(getView(), "ifProcessing", Boolean.class);

        if (bindform == null) {
            bindform = metadatatType;
        }
        // The form's metadata id decides which kind of show parameter is built; a number with no
        // form metadata yields an empty id and leaves the plain FormShowParameter.
        String aimFormId = MetadataDao.getIdByNumber(bindform, MetaCategory.Form);

        FormShowParameter showParameter = new FormShowParameter();
        if (StringUtils.isNotEmpty(aimFormId)) {
            FormMetadata aimFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(aimFormId, MetaCategory.Form);
            // A bill model gets a BillShowParameter and a base-data model gets a
            // BaseShowParameter, both carrying the bill id as primary key; any other model type
            // falls back to a plain FormShowParameter without a primary key.
            if ("BillFormModel".equals(aimFormMeta.getModelType())) {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(billID);
                showParameter = billShowParameter;
            } else if ("BaseFormModel".equals(aimFormMeta.getModelType())) {
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setPkId(billID);
                showParameter = baseShowParameter;
            }
        }
        // Only tasks opened from the my-task pool show the bill in edit mode; from any other pool
        // it opens read only.
        if (pooltypeMyTask == null) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        showParameter.setFormId(bindform);
        // The bill is rendered inside this form's "billcontainer" control instead of a separate
        // window.
        showParameter.getOpenStyle().setTargetKey("billcontainer");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);

        // taskid is converted with toString, so the task id parameter must be present.
        showParameter.setCustomParam("taskID", taskid.toString());
        showParameter.setCustomParam("billID", billID);
        // The page cache "sscid" is written only after this runs, so the custom param, which
        // holds the same value, is read.
        showParameter.setCustomParam("sscId", getView().getFormShowParameter().getCustomParam("sscid") + "");
        showParameter.setCustomParam("pooltype", pooltype);
        showParameter.setCustomParam("pooltype-mytask", pooltypeMyTask);
        showParameter.setCustomParam("showway", "hstc");
        showParameter.setCustomParam("ifProcessing", ifProcessing);

        // The form number actually opened is recorded in this form's own parameters under
        // activityNumber.
        this.getView().getFormShowParameter().setCustomParam("activityNumber", bindform);

        // Adds an extra plugin to the embedded bill by its class name.
        showParameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");

        // pageID and childPageId both hold the embedded bill's page id; getSubViewByPageCachePgID
        // reads pageID to reach the bill during save, submit and toolbar relays.
        getPageCache().put("pageID", showParameter.getPageId());
        getPageCache().put("childPageId", showParameter.getPageId());
        getPageCache().put("SSC_FORM_ISLOAD", "true");
        return showParameter;
    }

    @Override
    public void beforeBindData(EventObject events) {
        super.beforeBindData(events);

        // Runs only on the first bind: a cached billID shows the parameters were already copied,
        // so a rebind keeps cached state such as chosen reasons and cached messages.
        if (getPageCache().get("billID") == null) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();

            String billID = (String) formShowParameter.getCustomParam("billid");
            String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
            String bindform = (String) formShowParameter.getCustomParam("bindform");
            String approveop = (String) formShowParameter.getCustomParam("approveop");
            if (bindform == null) {
                bindform = metadatatType;
            }
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            Long taskid = (Long) formShowParameter.getCustomParam("taskid");
            Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
            String state = (String) formShowParameter.getCustomParam("state");
            log.info("beforeBindData state:{}", state);
            String pooltype = (String) formShowParameter.getCustomParam("pooltype");
            String pooltype_mytask = (String) formShowParameter.getCustomParam("pooltype-mytask");
            log.info("beforeBindData pooltype_mytask:{}", pooltype_mytask);
            // The approval operation field is editable only when the form was opened from the
            // my-task pool.
            this.getView().setEnable(pooltype_mytask != null, "approveop");
            String sscid = formShowParameter.getCustomParam("sscid") + "";
            String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");

            getPageCache().put("state", state);
            getPageCache().put("billID", billID);
            getPageCache().put("metadatatType", metadatatType);
            getPageCache().put("bindform", bindform);
            // taskid, billtypeid and tasktypeid are converted with toString, so these parameters
            // must be present or binding throws.
            getPageCache().put("taskid", taskid.toString());
            getPageCache().put("billtypeid", billTypeId.toString());
            getPageCache().put("tasktypeid", tasktypeid.toString());
            getPageCache().put("imageNumber", imageNumber);
            getPageCache().put("sscid", sscid);
            getPageCache().put("pooltype", pooltype);
            getPageCache().put("pooltype-mytask", pooltype_mytask);
            // The saved reject reason data seeds the withdrawal entry only when it is non-empty;
            // openWithDrawalDialog preselects from that entry and submit sends it as
            // withdrawalIdList.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                getPageCache().put("withdrawal", unpassreasondata);
            }
            // The same data is written to pending and rescan even when empty; openPendingDialog
            // preselects from "pendingopinion", not from these.
            getPageCache().put("pending", unpassreasondata);
            getPageCache().put("rescan", unpassreasondata);
            getPageCache().put("sourcePageId", sourcePageId);

            // 设置审批操作按钮是否可见
            setAuditButtonVisble(formShowParameter, state);

            setApproveopVisibleAndEnable(approveop, formShowParameter, state);
            setBillToolbar(billTypeId, tasktypeid);
            setApprovalHandleMsg(formShowParameter);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        //添加默认的收起审批操作标签。
        this.unfoldOperation(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first change row is read, which suits the header fields handled here.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // Linked decision items are queried on every property change, whichever field changed, and
        // reused below.
        List<Long> relationIds = WorkflowService.getDecisionItemId(Collections.singletonList(Long.parseLong(taskId)));

        if (StringUtils.equals("operationgroupfield", name)) {//审批操作
            // The fetched ids are passed on, so setApproveInfoVisible does not query them again.
            setApproveInfoVisible(getView(), getModel(), true, relationIds);//切换不同审批操作时的界面变化
        } else if (StringUtils.equals("decisionitem", name)) {//决策项
            // Decision values "2" and "4" on a task with linked decision items require a current
            // decision item. For example, choosing "2" shows curdecisionitem and the reject-to
            // field, caches IS_MUSTINPUT and marks the field required; choosing "1" caches
            // IS_NOT_MUSTINPUT, clears both fields and hides the reject-to field.
            boolean flag = !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2", (String) newValue) || StringUtils.equals("4", (String) newValue));
            getView().setVisible(flag, "curdecisionitem");
            getView().setVisible(flag, DECISION_REJECTION);
            pageCache.put(FIELD_ISMUSTINPUT, flag ? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
            if (flag) {
                FieldEdit edit = this.getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                getModel().setValue("curdecisionitem", "");
                getModel().setValue(DECISION_REJECTION, "");
                getView().setVisible(Boolean.FALSE, DECISION_REJECTION);
            }
        } else if (StringUtils.equals("opinion", name) && "dhc_inquirybill".equals(metadatatType)) {//审批意见
            // For this one bill type the typed opinion is also cached as the pass message, which
            // setApproveInfoVisible restores when operation "1" is shown again.
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if (StringUtils.equals("curdecisionitem", name) && newValue != null) {
            // Picking a current decision item shows the reject-to field and preloads a node
            // through setDecisionRejectionDefault; clearing it leaves the field as it was.
            getView().setVisible(true, DECISION_REJECTION);
            setDecisionRejectionDefault(taskId);
        }

        IFormView formView = getSubViewByPageCachePgID();
        // After every change on this form the embedded bill's model is flagged as changed.
        if (formView != null) {
            formView.getModel().setDataChanged(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Elapsed time is logged in whole seconds because of integer division, so a 900 ms click
        // logs 0.
        long startTime = System.currentTimeMillis();
        super.click(evt);

        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();

        // These three keys open dialogs; the chain below is separate, so each click goes through
        // both checks.
        if ("opinion".equals(fieldKey)) {//审批意见
            showOpinionF7Form();
        } else if ("pendingopinion".equals(fieldKey)) {//暂挂原因
            openPendingDialog();
        } else if ("withdrawal".equals(fieldKey)) {//批退原因单选多选
            openWithDrawalDialog();
        }

        if ("save".equals(fieldKey)) {//保存按钮
            String msg = ResManager.loadKDString("任务保存操作。", "TaskApprevalPlugin_56", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("保存", "TaskApprevalPlugin_57", "ssc-task-formplugin");
            addOperationLog(msg, opName);

            // The ERP number is returned lower-cased, so the comparison must ignore case to match.
            String erpNumber = this.getErpNumberAndCacheBindNum();
            if ("KDCC".equalsIgnoreCase(erpNumber)) {//金蝶云中心单据，调用单据本身的服务
                Map<String, String> map = new HashMap<>();
                // For these bills the bill's own save runs first through saveKDCCBillData with the
                // sub page and app ids; a failed result is shown inside the embedded bill and
                // stops the click before the task is saved.
                map.put("origin", ApproveOriginEnum.FORM.getValue());
                IFormView subView = getSubViewByPageCachePgID();
                if (subView != null) {
                    String subPageId = subView.getPageId();
                    String appId = subView.getServiceAppId(subPageId);
                    map.put("subPageId", subPageId);
                    map.put("appId", appId);
                }

                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                Long taskBillId = (Long) customParams.get("billtypeid");
                Long taskTypeId = (Long) customParams.get("tasktypeid");
                IFormView formView = getSubViewByPageCachePgID();
                if (formView != null) {
                    formView.getModel().setDataChanged(true);
                }
                // A null result is treated like success and saving goes on.
                OperationResult opResult = TaskApproveService.saveKDCCBillData(map, taskBillId, taskTypeId, "7");
                if (opResult != null && !opResult.isSuccess()) {
                    if (subView != null) {
                        subView.showOperationResult(opResult);
                        getView().sendFormAction(subView);
                    }
                    return;
                }
            }
            // doSave writes the task record only for non-embedded forms but always saves the
            // checkpoint selections.
            doSave();
        } else if ("submit".equals(fieldKey)) {//提交
            String msg = ResManager.loadKDString("任务提交操作。", "TaskApprevalPlugin_58", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("提交", "TaskApprevalPlugin_59", "ssc-task-formplugin");
            addOperationLog(msg, opName);
            // For embedded forms submit only writes the operation log and does nothing else.
            if (!isEmbedBill()) {
                doSubmitNew(false);
            }

        } else if ("submitandnext".equals(fieldKey)) {//提交并下一条
            String msg = ResManager.loadKDString("提交并下一条操作。", "TaskApprevalPlugin_60", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("提交并下一条", "TaskApprevalPlugin_61", "ssc-task-formplugin");
            addOperationLog(msg, opName);
            long endTime = System.currentTimeMillis();
            log.info("HRTaskApproveDetailEdit click，耗时 {} 秒", (endTime - startTime) / 1000);
            if (!isEmbedBill()) {
                doSubmitNew(true);
                endTime = System.currentTimeMillis();
                log.info("HRTaskApproveDetailEdit click，耗时 {} 秒", (endTime - startTime) / 1000);
            }
        } else if ("cancelpending".equals(fieldKey)) {//取消暂挂
            // checkRole returns false when the user lacks the cancel pause permission; the click
            // then stops without cancelling.
            if (!super.checkRole("tk_cancelpause")) {
                return;
            }

            cancelPause();
            // The pause record panel is refreshed after the cancel so it shows the new record.
            getView().updateView("pauserecordpanel");

        } else if (DECISION_REJECTION.equals(fieldKey)) {
            // Opens the chooser of the node a rejection returns to.
            openDecisionRejectionDialog();
        } else if (LABEL_FOLD_OP.equals(fieldKey)) {
            unfoldOperation(false);
        } else if (LABEL_UNFOLD_OP.equals(fieldKey)) {
            unfoldOperation(true);
        }
        long endTime = System.currentTimeMillis();
        log.info("HRTaskApproveDetailEdit click，耗时 {} 秒", (endTime - startTime) / 1000);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Keys containing "billbar" are the proxy buttons filled by setBillToolbar; other item
        // keys are left to the base class.
        if (key.contains("billbar")) {
            doBillOpetator(key);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();

        // Only the pending reason picker is filtered; the current decision item picker has its own
        // filter from registerListener.
        if ("pendingopinions".equals(name)) {
            Set<Long> idSet = WorkflowService.getInstance().getPendingIdBybilltypeAndTasktype();
            String taskid = getPageCache().get("taskid");
            Map<String, List<Long>> billInfo = WorkflowService.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));

            // The same fixed id is also removed in openPendingDialog, so both ways of choosing
            // pending reasons list the same set.
            idSet.remove(1950795026489448448L);
            // Two custom filters are added, so a row must be in the id set and visible to the
            // task's shared service center.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idSet));
            beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        // Only the multi-select pending reasons field is handled; other F7 fields are ignored.
        if ((source instanceof MulBasedataEdit) && "pendingopinions".equals(((MulBasedataEdit) source).getFieldKey())) {
            Object[] primaryKeyValues = afterF7SelectEvent.getListSelectedRowCollection().getPrimaryKeyValues();
            List<Object> pendingids = Arrays.asList(primaryKeyValues);
            // The chosen ids are turned into the pending reason text shown in the pendingopinion
            // field.
            String pending = WorkflowService.getInstance().transformPending(pendingids);
            getModel().setValue("pendingopinion", pending);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        // Close checks are delegated to the common task service with this view and the event.
        TaskCommonService.getInstance().beforeClosed(getView(), event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (CBK_CHOSE_OPINION.equals(closedCallBackEvent.getActionId())) {

            Object rtnData = closedCallBackEvent.getReturnData();
            // Only a list selection result is handled; any other return data, including null,
            // leaves the opinion unchanged.
            if (rtnData instanceof ListSelectedRowCollection) {

                ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                String opinion = getOpinions(rtnCollection);

                this.getModel().setValue("opinion", opinion);
                String operation = (String) getModel().getValue("operationgroupfield");
                // The chosen text is also cached under the pass or fail message key for the
                // current operation, so switching operations later restores it.
                if ("1".equals(operation)) {
                    getPageCache().put("apprevalmessage_success", opinion);
                } else if ("2".equals(operation)) {
                    getPageCache().put("apprevalmessage_fail", opinion);
                }
            }

        } else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {

            // A null result means the dialog closed without a choice, and the current reasons are
            // kept.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            Object returnData = closedCallBackEvent.getReturnData();
            WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            List<Long> withdrawalids;
            // The reject reason dialog can return either a list selection, whose primary keys are
            // cast to Long, or a map carrying withdrawalids; both end up as the same id list.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection) returnData;
                withdrawalids = withdrawalidList.stream().map((value) -> (Long) value.getPrimaryKeyValue()).collect(Collectors.toList());

            } else {
                Map<String, Object> ret = (Map<String, Object>) returnData;
                withdrawalids = (List<Long>) ret.get("withdrawalids");
            }
            String withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);

            getModel().setValue("withdrawal", withdrawal);
            // The ids are cached as JSON: openWithDrawalDialog preselects them, taskApproveSubmit
            // sends them as withdrawalIdList and notEmbedBillSave stores them as unpassreasondata.
            getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));

        } else if ("rePending".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            // The pending dialog must return a map whose pendingids entry is a list of ids.
            Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> pendingids = (List<Long>) ret.get("pendingids");
            String pending = WorkflowService.getInstance().transformPending(pendingids);

            getModel().setValue("pendingopinion", pending);
            // Cached as JSON under pendingopinion so openPendingDialog preselects these rows next
            // time.
            getPageCache().put("pendingopinion", SerializationUtils.toJsonString(pendingids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            // The reject-to chooser returns a JSON string with nodeItemId and nodeShowName; an
            // empty string leaves both the cache and the field unchanged.
            String jsonString = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(jsonString)) {
                Map returnDataMap = JSON.parseObject(jsonString, Map.class);
                String nodeItemId = (String) returnDataMap.get("nodeItemId");
                String nodeShowName = (String) returnDataMap.get("nodeShowName");
                // nodeItemId is what save stores as itemid and submit sends; the display name only
                // fills the field.
                getPageCache().put("nodeItemId", nodeItemId);
                getModel().setValue(DECISION_REJECTION, nodeShowName);
            }

        }

    }

    private String getOpinions(ListSelectedRowCollection rtnCollection) {
        StringBuilder opinionBuilder = new StringBuilder();

        // Primary keys that are not Long are skipped, so the query uses only Long ids.
        List<Long> pkidList = new ArrayList<>(rtnCollection.size());
        for (ListSelectedRow row : rtnCollection) {
            Object pkValue = row.getPrimaryKeyValue();
            if (pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }

        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", pkidList);
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection = TaskAppropinionsRepository.getInstance().getData(selectField, qFilters);
        int opSize = opinionCollection.size();
        // With several opinions each is numbered from 1 and separated by newlines, e.g. texts "A"
        // and "B" give "1. A\n2. B"; one opinion is returned without a number, and none gives an
        // empty string.
        if (opSize > 1) {
            int i = 1;
            for (DynamicObject dyo : opinionCollection) {
                Object opinionTmp = dyo.get("opinions");
                // Entries whose opinions value is not a String are skipped and do not take a
                // number.
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append((String) opinionTmp);
                    if (i < opSize) {
                        opinionBuilder.append('\n');
                    }
                    i++;
                }
            }
        } else if (opSize == 1) {
            Object opinionTmp = opinionCollection.get(0).get("opinions");
            if (opinionTmp instanceof String) {
                opinionBuilder.append((String) opinionTmp);
            }
        }

        return opinionBuilder.toString();
    }

    private void doSave() {
        // isSave stays false for embedded forms, so no success notice appears for them.
        boolean isSave = false;

        if (!isEmbedBill()) {
            isSave = notEmbedBillSave();
        }

        Long taskid = Long.parseLong(getPageCache().get("taskid"));
        // Checkpoint selections are saved with no operation and no history links on every save.
        TaskApproveFormHelper.saveArtiCheckPointInfo(null, taskid, getModel(), null, false, null, null);

        if (isSave) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskApproveFormPlugin_15", "ssc-task-formplugin"));
        }

    }

    private void addOperationLog(String msg, String opName) {
        // Builds an application log entry for the task_approve object with the given message and
        // operation name.
        AppLogInfo logInfo = LogBuildUtil.buildLogInfo(getView(), msg, null, "task_approve", opName);
        LogServiceHelper.addLog(logInfo);
    }

    private void setDecisionRejectionDefault(String taskId) {
        // The live task row is read for its bill id and workflow assignment id.
        DynamicObject taskDynObj = TaskService.getInstance().getTaskById("billid,assignid,itemid", Long.parseLong(taskId), true);
        String billId = taskDynObj.getString("billid");
        Long workFlowId = taskDynObj.getLong("assignid");
        String decisionValue = getDecisionValue();
        // Reject nodes depend on the workflow assignment and the selected decision value; the
        // first node returned becomes the default.
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);

        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
            initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
        } else {
            getModel().setValue(DECISION_REJECTION, "");
            getView().setVisible(Boolean.FALSE, DECISION_REJECTION);
            getPageCache().put("nodeItemId", null);
        }
    }

    private String getDecisionValue() {
        String decisionValue = null;
        // Returns null when no current decision item is selected; otherwise the item's id is read
        // through the _id property and its decisionvalue is loaded.
        DynamicObject curDecisionItem = (DynamicObject) getModel().getValue("curdecisionitem");
        if (curDecisionItem != null) {
            Long decisionId = (Long) getModel().getValue("curdecisionitem_id");
            DynamicObject dynamicObject = TaskDecisionitemRepository.getInstance().loadDataById(decisionId);
            decisionValue = dynamicObject.getString("decisionvalue");
        }
        return decisionValue;
    }

    private void unfoldOperation(boolean unfold) {
        // The state comes from the show parameters, not the page cache, so it does not see the
        // state that cancelPause writes to the cache.
        String state = (String) this.getView().getFormShowParameter().getCustomParam("state");
        // Passed, not passed and terminated tasks hide both labels; otherwise unfolding shows
        // op_pending and the fold label, and folding hides them and shows only the unfold label.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state)) {
            this.getView().setVisible(Boolean.FALSE, "foldapproveop", "unfoldapproveop");//审批完成、批退完成和已终止的，不显示标签
        } else {
            this.getView().setVisible(unfold, "op_pending");
            this.getView().setVisible(unfold, "foldapproveop");
            this.getView().setVisible(!unfold, "unfoldapproveop");
        }

    }

    private void setApprovalHandleMsg(FormShowParameter formShowParameter) {

        // 审批处理消息
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        // 审批操作
        String operation = (String) this.getModel().getValue("operationgroupfield");
        // A passed message wins; when it is blank the workflow default opinion is used for
        // operation "1" or "2", and any other operation keeps the blank value.
        if (StringUtils.isBlank(apprevalmessage)) {
            String taskId = this.getPageCache().get("taskid");
            if ("1".equals(operation)) {
                apprevalmessage = WorkflowService.processDefaultOpinion(Long.parseLong(taskId), true);
            } else if ("2".equals(operation)) {
                apprevalmessage = WorkflowService.processDefaultOpinion(Long.parseLong(taskId), false);
            }

        }
        // 内部消息
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");
        IDataModel dataModel = this.getModel();
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg", innermsg);

        // The message is cached under the pass or fail key; setApproveInfoVisible writes it back
        // into opinion when that operation is shown.
        if ("1".equals(operation)) {
            getPageCache().put("apprevalmessage_success", apprevalmessage);
        } else if ("2".equals(operation)) {
            getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
    }

    /**
     * 是否嵌入方式
     */
    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // A missing isembed parameter means the form is not embedded.
        return (formShowParameter.getCustomParam("isembed") == null) ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isembed");
    }

    protected String getErpNumberAndCacheBindNum() {
        // After the first call the cached number is returned without a query; the bound bill
        // number is cached alongside for other users of the cache.
        String erpNumber = this.getPageCache().get("erpNumber");
        if (this.getPageCache().get("erpNumber") != null) {
            return erpNumber;
        }

        String billtypeidStr = this.getPageCache().get("billtypeid");
        // billtypeid must already be in the page cache, which beforeBindData fills.
        long billtypeid = Long.parseLong(billtypeidStr);
        DynamicObject billType = TaskbillRepository.getInstance().queryTaskbillData(billtypeid, "id,externalerp.id,externalerp.number,bindbill.number");

        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        // The ERP number is lower-cased before caching, so callers compare it ignoring case; a
        // bill type without an external ERP number fails here.
        getPageCache().put("erpNumber", erpNumber.toLowerCase());
        getPageCache().put("bindbillNumber", bindbillNumber);

        return erpNumber.toLowerCase();
    }

    /**
     * 根据缓存pageID 查询视图
     */
    private IFormView getSubViewByPageCachePgID() {
        log.info("getSubViewByPageCachePgID:{}", getPageCache().get("pageID"));
        // The sub view is fetched without running its plugins; callers treat a null result as the
        // bill not being loaded.
        return this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
    }

    /**
     * 获取缓存中任务ID
     */
    private long getCacheTaskIDLong() {
        String taskID = this.getPageCache().get("taskid");
        // Requires taskid in the page cache; a missing value makes parseLong throw.
        return Long.parseLong(taskID);
    }

    private DynamicObject getSubViewBilldata() {
        IFormView subView = this.getSubViewByPageCachePgID();
        // A missing sub view yields null, which save and submit report as data that no longer
        // exists.
        if (subView == null) {
            return null;
        }
        return subView.getModel().getDataEntity(true);
    }

    private void doBillOpetator(String key) {
        try {
            // Each billbar slot stores three entries written by setBillToolbar: the item key, the
            // operation number and the toolbar key.
            String billKey = getPageCache().get(key + "_key");
            String billOpetator = getPageCache().get(key + "_number");
            String billToolbar = getPageCache().get(key + "_toolbar");
            String subViewPageID = getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // The item click is replayed on the embedded bill's page in its own app service; e.g.
            // toolbar "tbmain", item "bar_save" and operation "save" give
            // [{"key":"tbmain","methodName":"itemClick","args":["bar_save","save"],"postData":[{},[]]}].
            String requestParams = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]", billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction", subViewPageID, requestParams);

            // A null result is only logged and the click is dropped without a message to the user.
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }

            String result = resultObject.toString();
            log.info("result:" + result);
            // The actions returned by the bill page are sent to the client for that page id, so
            // the bill's own UI updates.
            List list = (List) SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);

        } catch (Exception e) {
            // Any failure is logged with its stack trace and the user sees a general notice.
            log.error(e.getMessage(), e);
            this.getView().showTipNotification(ResManager.loadKDString("单据操作异常，请联系管理员。", "TaskApproveFormPlugin_1", "ssc-task-formplugin"));
        }
    }

    /**
     * 设置审批操作按钮是否可用及决策项可选值
     */
    private void setAuditButtonVisble(FormShowParameter formShowParameter, String state) {
        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");

        // Finished tasks get every approval button and message field disabled.
        boolean isLock = this.isOperLocked(state);
        if (isLock) {
            this.getView().setEnable(Boolean.FALSE, "nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan", "bar_cancelrescan",
                    "bar_pending", "bar_cancelpause", "opinion", "innermsg", "save", "genvoucher", "bar_return", "bar_returnboth");
        }

        String taskid = formShowParameter.getCustomParam("taskid") + "";
        // A missing task id becomes the string "null", which toLong turns into -1, finding no task
        // and leaving the decision list as it is.
        DynamicObject dynamicObject = TaskRepository.getInstance().queryTaskData(NumberUtils.toLong(taskid, -1L), "source");
        if (dynamicObject == null) {
            return;
        }

        Object source = dynamicObject.get("source");
        Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2"));
        boolean processRet = true;
        // Sources "1" and "2" drop decision value "3"; source "5" drops it unless the bill type's
        // matching task type entry points to a child record whose taskoriginal is "2" or empty;
        // any other source keeps it.
        if (null != source && notParSet.contains(source.toString())) {
            processRet = false;
        } else if (null != source && StringUtils.equals(source.toString(), "5")) {

            String selectFields = "id,entryentity.childpkid as childpkid";
            QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
            QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
            DynamicObject taskBillDy = TaskbillRepository.getInstance().queryTaskbillData(selectFields, new QFilter[]{billTypeFilter, taskTypeFilter});
            // A missing bill type entry or child record returns early, so the decision list is not
            // rebuilt at all.
            if (taskBillDy == null) {
                return;
            }

            Long childpkid = taskBillDy.getLong("childpkid");
            QFilter filter = new QFilter("id", "=", childpkid);
            DynamicObject dyo = TaskbillChildRepository.getInstance().queryTaskbillChildData("taskoriginal", new QFilter[]{filter});
            if (dyo == null) {
                return;
            }

            Object taskoriginal = dyo.get("taskoriginal");
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                processRet = false;
            }
        }

        // processRet is true unless one of the rules above cleared it.
        this.setDecisionItem(processRet);
    }

    /**
     * 判断任务是否已审核完成或审核不通过，此时审批操作被锁定
     *
     * @param state 任务状态值
     * @return true: 锁定，false: 未锁定
     */
    private boolean isOperLocked(String state) {


        return TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state);

    }

    private void setDecisionItem(boolean processRet) {
        // The combo is rebuilt from the field's metadata items: "5" and "6" are always dropped,
        // "3" is dropped when processRet is false, and "4" is dropped because offerDecisionFour is
        // false here; only visible items remain.
        ComboProp comboProp = (ComboProp) this.getModel().getProperty("decisionitem");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>(12);
        boolean offerDecisionFour = false;
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            boolean itemVisible = comboItem.isItemVisible();
            if ("5".equals(value) || "6".equals(value)) {
                continue;
            }
            if (!processRet && "3".equals(value)) {
                continue;
            }
            if (!offerDecisionFour && "4".equals(value)) {
                continue;
            }

            if (itemVisible) {
                ComboItem citem = new ComboItem();
                citem.setValue(value);
                citem.setCaption(name);
                list.add(citem);
            }
        }

        ComboEdit com = this.getControl("decisionitem");
        com.setComboItems(list);

        // A current value of "4" is no longer offered, so it is switched to "2"; e.g. a saved "4"
        // shows as "2".
        String decisionItemVal = (String) this.getModel().getValue("decisionitem");
        if (!offerDecisionFour && "4".equals(decisionItemVal)) {
            this.getModel().setValue("decisionitem", "2");
        }
    }

    /**
     * 设置审批操作的可见
     */
    private void setApproveopVisibleAndEnable(String approveop, FormShowParameter formShowParameter, String state) {
        boolean isFromMytask = false;
        // Any non-empty my-task pool value counts as opened from my tasks.
        if (StringUtils.isNotEmpty((CharSequence) formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }
        IFormView view = this.getView();
        IDataModel model = getModel();
        // Order matters: setApproveInfo loads the saved values, setOpVisible then fixes the
        // operation from the state, and setApproveInfoVisible lays out the controls for that
        // operation.
        setApproveInfo(formShowParameter, model);
        setOpVisible(approveop, state, view, model);
        setApproveInfoVisible(view, model, isFromMytask);
    }

    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask) {
        // Passing null makes the reject branch query linked decision items when it needs them.
        this.setApproveInfoVisible(view, model, isFromMytask, null);
    }

    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask, List<Long> relationIds) {
        // State and pool type come from the page cache, so cancelPause can switch the layout by
        // updating the cached state.
        String state = view.getPageCache().get("state");
        String poolType = view.getPageCache().get("pooltype");
        // Outside the my-task pool, or in the completed pool, the buttons are hidden and the
        // operation area disabled, leaving a read-only view.
        if (!isFromMytask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            view.setVisible(false, "buttongroup");
            view.setEnable(false,"operation", "flexpanelap20", "nexttask", "buttongroup1", "buttongroup", "checkpointpanelap");
        }
        String operation = (String) model.getValue("operationgroupfield");

        // A paused task shows only the read-only pending reasons and the cancel pending button;
        // this branch takes precedence over any operation value.
        if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(false, "operation", "opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion", "selectbreakrule",
                    "selectsubscorerule", "save", "submit", "submitandnext", "buttongroup", "cancelrescan", "checkpointpanelap", "curdecisionitem", DECISION_REJECTION, "flexpanelap4");
            view.setEnable(false, "pendingopinion", "pendingopinions");
            view.setEnable(false, -1, "checkboxfield");
            view.setVisible(true, "pendingopinion", "cancelpending", "buttongroup1", "pendingopinions");
        } else if ("1".equals(operation)) {
            // For pass, the cached pass message is restored and the reject and pending fields are
            // hidden; setDefaultOpinion then fills the workflow default only if the opinion is
            // still empty.
            model.setValue("opinion", getPageCache().get("apprevalmessage_success"));
            view.setVisible(false, "decisionitem", "withdrawal", "pendingopinion", "pendingopinions", "rescanopinion", "cancelpending", "buttongroup1", "cancelrescan", "curdecisionitem", DECISION_REJECTION);
            view.setVisible(true, "opinion", "innermsg", "save", "submit", "submitandnext", "buttongroup", "operation", "checkpointpanelap", "flexpanelap4");
            view.setEnable(true, -1, "checkboxfield");
            // A hide-checkpointpanelap cache entry keeps the checkpoint panel hidden even when the
            // operation would show it.
            if (getPageCache().get("hide-checkpointpanelap") != null) {
                view.setVisible(false, "checkpointpanelap");
            }
            view.setEnable(true, "rescanopinion", "pendingopinion", "pendingopinions");
            view.setVisible(false, "selectsubscorerule");

            this.setDefaultOpinion(true);
        } else if ("2".equals(operation)) {
            // For reject, the cached fail message is restored and the reject fields are shown;
            // decisionitem must have a value here because toString is called on it.
            model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));
            view.setVisible(false, "pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending", "buttongroup1", "cancelrescan");
            view.setVisible(true, "opinion", "decisionitem", "withdrawal", "innermsg", "save", "submit", "submitandnext", "buttongroup", "checkpointpanelap");
            if (getPageCache().get("hide-checkpointpanelap") != null) {
                view.setVisible(false, "checkpointpanelap");
            }
            this.setDefaultOpinion(false);

            String taskId = getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
            String decisionItem = model.getValue("decisionitem").toString();
            boolean con1 = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);
            // In the completed pool the current decision item shows only when one is already
            // chosen; otherwise it shows for decision values "2" or "4" when the task has linked
            // items. E.g. "4" with two linked ids shows and requires it, while "1" hides it and
            // caches IS_NOT_MUSTINPUT.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isShowDecisionItem = con1 && (model.getValue("curdecisionitem") != null);
            } else if (con1) {

                if (CollectionUtils.isEmpty(relationIds)) {
                    relationIds = WorkflowService.getDecisionItemId(Collections.singletonList(Long.parseLong(taskId)));
                }

                isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
            }
            getView().setVisible(isShowDecisionItem, "curdecisionitem");
            getView().setVisible(Boolean.FALSE, DECISION_REJECTION);
            // The reject-to field is hidden first and shown again only when it already has a
            // value.
            if (!ObjectUtils.isEmpty(model.getValue(DECISION_REJECTION))) {
                getView().setVisible(Boolean.TRUE, DECISION_REJECTION);
            }
            getPageCache().put(FIELD_ISMUSTINPUT, isShowDecisionItem ? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
            if (isShowDecisionItem) {
                FieldEdit edit = this.getControl("curdecisionitem");
                edit.setMustInput(true);
            }
        } else if ("3".equals(operation)) {
            // For pause, only the pending reason fields and submit controls stay visible.
            view.setVisible(false, "opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending", "buttongroup1", "cancelrescan", "curdecisionitem", DECISION_REJECTION);
            view.setVisible(true, "pendingopinion", "pendingopinions", "save", "submit", "submitandnext", "buttongroup", "buttongroup");
        }

        // A passed or terminated task on operation "1" hides the buttons and the not-pass option;
        // a not-passed or terminated task on operation "2" hides the buttons and the pass option.
        if (!(TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state)) || !("1".equals(operation))) {
            if ((TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state)) && ("2".equals(operation))) {
                view.setVisible(false, "buttongroup", "buttongroup1", "op_pending", "op_pass");
            }
        } else {
            view.setVisible(false, "buttongroup", "buttongroup1", "op_pending", "op_nopass");
        }
    }

    private void setDefaultOpinion(boolean isPassed){
        String taskId = getPageCache().get("taskid");
        // The default opinion is fetched on each call but written only when opinion is empty, so a
        // typed or cached opinion is kept.
        String approvalMessage = WorkflowService.processDefaultOpinion(Long.parseLong(taskId),isPassed);
        Object opinion = getModel().getValue("opinion");
        if(ObjectUtils.isEmpty(opinion)){
            getModel().setValue("opinion",approvalMessage);
        }
    }

    /**
     * 设置审批信息
     */
    private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
        Object decisionitem = formShowParameter.getCustomParam("decisionitem");
        Object approveop = formShowParameter.getCustomParam("approveop");
        Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
        List<Map<String, Object>> pendingopinions = (List<Map<String, Object>>) formShowParameter.getCustomParam("pendingopinions");
        Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
        Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
        // Blank saved values leave the defaults set by the model.
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }
        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            // For decision values "2" and "4" the task's saved current decision item is loaded,
            // from the live task unless the form shows a history task, and its reject-to node is
            // restored.
            if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
                boolean processTask = !isHisTask();
                Long taskid = (Long) formShowParameter.getCustomParam("taskid");
                DynamicObject taskDynObj = TaskService.getInstance().queryTaskData(taskid, "decisionitemnew.id,assignid,billid,itemid", processTask);
                model.setValue("curdecisionitem", taskDynObj.getLong("decisionitemnew.id"));

                loadHisDecisionRejection(taskDynObj);
            }
        }
        if (StringUtils.isNotBlank(unpassreasondesc)) {
            model.setValue("withdrawal", unpassreasondesc);
        }
        // pendingopinion and rescanopinion are written even when the parameters are null, which
        // clears them.
        model.setValue("pendingopinion", pendingopinion);
        if (pendingopinions != null && !pendingopinions.isEmpty()) {
            // Each entry's fbasedataid is itself a map whose id becomes a value of the
            // multi-basedata field, e.g. [{fbasedataid:{id:7}}] gives [7].
            Object[] fbasedataids = pendingopinions.stream().map(p -> (Map<String, Object>) p.get("fbasedataid")).map(p -> p.get("id")).toArray();
            model.setValue("pendingopinions", fbasedataids);
        }
        model.setValue("rescanopinion", rescanopinion);
    }

    private boolean isHisTask() {
        Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");

        // Only a positive sourcetaskid marks a history task; a missing or zero value means a live
        // task.
        return (sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0);
    }

    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // A decision id of 0 means none was saved, so no reject-to node is restored.
        if (decisionId == 0) {
            return;
        }
        DynamicObject dynamicObject = TaskDecisionitemRepository.getInstance().loadDataById(decisionId);
        String decisionValue = dynamicObject.getString("decisionvalue");

        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // With reject nodes, only the node whose item id matches the saved itemid is restored; if
        // none matches, the field is left as it was.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId != null && itemId.equals(wfRejectNodesModel.getItemId())) {
                    initDecisionRejection(itemId, billId, wfRejectNodesModel);
                    break;
                }
            }
        } else {
            // With no reject nodes the saved item id is still looked up in the approval records,
            // with no fallback name.
            initDecisionRejection(itemId, billId, null);
        }

    }

    private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
        Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowService.getLatestApprovalRecordMap(billId);
        // The latest approval record for the node wins over the workflow's node name.
        ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);

        if (approvalRecordItem != null) {
            // The record's activity name and assignee form the display text, e.g. activity
            // "Review" and assignee "A" give "Review-A", and the record's activity id becomes
            // nodeItemId.
            String decisionRejection = approvalRecordItem.getActivityName() + "-" + approvalRecordItem.getAssignee();
            getView().setVisible(true, DECISION_REJECTION);
            getModel().setValue(DECISION_REJECTION, decisionRejection);
            getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
        } else if (wfRejectNodesModel != null && wfRejectNodesModel.getName() != null) {
            getView().setVisible(true, DECISION_REJECTION);
            getModel().setValue(DECISION_REJECTION, wfRejectNodesModel.getName());
            // Without a record the node's name is shown and the passed item id is cached as
            // nodeItemId.
            getPageCache().put("nodeItemId", itemId);
        } else {
            // With neither a record nor a named node the field is cleared and hidden and the
            // cached node id is removed.
            getModel().setValue(DECISION_REJECTION, "");
            getView().setVisible(false, DECISION_REJECTION);
            getPageCache().put("nodeItemId", null);
        }

    }

    /**
     * 设置单据工具条显示按钮
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeid) {

        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil.getNeedShowButtonAps(billTypeId, tasktypeid);
        // There are ten proxy slots, billbar1 to billbar10. Outside my-task the size counts as 0
        // so all slots are hidden; e.g. three configured buttons in my-task hide billbar4 to
        // billbar10.
        int needShowButtonSize = needShowButtonAps.size();
        if (this.getView().getFormShowParameter().getCustomParam("pooltype-mytask") == null) {
            needShowButtonSize = 0;
        }
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            this.getView().setVisible(Boolean.FALSE, "billbar" + i);
        }
        boolean displayImage = false;
        if (!displayImage) {
            // The image button is always hidden.
            this.getView().setVisible(Boolean.FALSE, "bar_image");
        }

        int index = 1;

        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> value = entry.getValue();
            // The caption is the last dot segment of ctrlapname and the toolbar key is the first
            // segment of ctrlapnumber, e.g. "tbmain.bar_save" gives toolbar "tbmain".
            String[] ctrlapnames = value.get("ctrlapname").toString().split("\\.");
            String[] ctrlapnumbers = value.get("ctrlapnumber").toString().split("\\.");

            Map<String, Object> map = new HashMap<>();

            IPageCache pageCache = this.getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            // These cache entries are what doBillOpetator reads when the slot is clicked; a
            // missing opkey is stored as an empty operation number.
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number", (value.get("opkey") == null ? "" : value.get("opkey").toString()));
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            index++;
            // Entries beyond the tenth are ignored because there are only ten slots.
            if (index > 10) {
                break;
            }
        }

        //设置传阅显示按钮
        boolean processTask = !isHisTask();
        // The circulation button is hidden when the task has no workflow assignment id.
        DynamicObject dynamicObject = TaskService.getInstance().getTaskById("assignid", Long.parseLong(getPageCache().get("taskid")), processTask);
        if (StringUtils.isEmpty((String) dynamicObject.get("assignid"))) {
            getView().setVisible(Boolean.FALSE, "btncirculation");
            return;
        }
        Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
        // The assignment id is cached as assignId for later use on this page.
        getPageCache().put("assignId", assignId.toString());
        TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
        // When the workflow task has control settings, the button shows only if circulate parses
        // as true; a missing task or blank settings leave its visibility unchanged.
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            Map<String, Object> map = SerializationUtils.fromJsonString(task.getControl(), Map.class);
            String circulate = (String) map.get("circulate");
            if (!Boolean.parseBoolean(circulate)) {
                getView().setVisible(false, "btncirculation");
            } else {
                getView().setVisible(true, "btncirculation");
            }
        }
    }

    /**
     * 设置审批操作可见情况
     */
    private void setOpVisible(String operation, String state, IFormView view, IDataModel model) {
        // Finished tasks force the operation to pass or reject whatever was saved; otherwise the
        // saved operation "1", "2" or "3" is applied, and only a paused task with no saved
        // operation hides the operation field.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(operation)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(operation)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(operation)) {
            model.setValue("operationgroupfield", "3");
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {

            view.setVisible(Boolean.FALSE, "operation");
        }
    }

    /**
     * 审批时弹审批意见列表
     */
    private void showOpinionF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        // The template opinions open in a tree list lookup sized 960 by 580.
        para.setFormId("bos_templatetreelistf7");

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);

        QFilter qFilter = null;
        FormShowParameter thisPara = getView().getFormShowParameter();
        long taskId = Long.parseLong((thisPara.getCustomParam("taskid")).toString());
        DynamicObject taskObj = TaskService.getInstance().getTaskById("sscid", taskId, true);

        String operation = (String) getModel().getValue("operationgroupfield");
        String approvalOperation = "0";//默认审批操作
        // Reject uses approvaloperation "1" and every other operation uses "0".
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";//批退操作
        }
        // Common templates (isdisplay false) are always listed, plus default templates whose
        // approvaloperation matches the current operation.
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", Boolean.TRUE).and("approvaloperation", "=", approvalOperation);
        QFilter commonFilter = new QFilter("isdisplay", "=", Boolean.FALSE);
        String sscId = "";
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid.id");
            // Only a positive shared service center id builds the filter; otherwise the list is
            // limited to sscid -1.
            if (sscid > 0) {
                sscId = String.valueOf(sscid);
                qFilter = new QFilter("sscid", "=", sscid);
                qFilter.and(new QFilter("isleaf", "=", "1"));
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }
        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);
        // Multi-select is on unless the enableOpinionMultiSelect task parameter is exactly
        // "false".
        para.setMultiSelect(!"false".equals(TaskParamcontrolRepository.getInstance()
                .getTaskParamByName("enableOpinionMultiSelect")));
        para.setHasRight(true);
        para.setCustomParam("sscId", sscId);

        CloseCallBack callBack = new CloseCallBack(this, CBK_CHOSE_OPINION);
        para.setCloseCallBack(callBack);
        getView().showForm(para);
    }

    /**
     * 打开暂挂原因列表
     */
    private void openPendingDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        // The pending reasons open as a modal list, so the choice returns through the rePending
        // callback.
        para.setFormId(FORM_APPROVALPENDING);

        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);

        String taskid = getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = WorkflowService.getTaskBillInfo(taskIds);
        // The candidate pending reason ids are fetched without task arguments, then narrowed
        // below.
        Set<Long> idSet = WorkflowService.getInstance().getPendingIdBybilltypeAndTasktype();

        ListFilterParameter filter = new ListFilterParameter();

        // The same fixed id is removed as in beforeF7Select, so both ways of choosing list the
        // same reasons.
        idSet.remove(1950795026489448448L);
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
        // setFilter replaces the filter set before, so the id filter is joined into this one.
        filter.setFilter(baseDataFilter.and(new QFilter("id", "in", idSet)));

        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "rePending"));
        // The cached pending ids preselect rows when the dialog opens.
        // rePending caches the chosen ids under "pendingopinion"; "pending" holds the
        // withdrawal ids.
        String pendingopinion = getPageCache().get("pendingopinion");

        if (StringUtils.isNotEmpty(pendingopinion)) {
            // The cached JSON ids are turned into a Long array for the preselected rows.
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(pendingopinion, Long.class).toArray());
        }

        view.showForm(para);
    }

    /**
     * 打开批退原因列表
     */
    private void openWithDrawalDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        // Reject reasons open in a lookup list sized 960 by 580 without a title.
        para.setBillFormId("task_withdrawal");
        para.setFormId("bos_listf7");

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.setHasRight(true);
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setLookUp(true);
        para.setShowTitle(false);


        String taskid = this.getPageCache().get("taskid");
        Map<String, List<Long>> billInfo = WorkflowService.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");

        // Without a bill type or task type for the task, an error is shown and no dialog opens.
        if ((billTypeList == null) || (billTypeList.size() == 0)) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的业务单据！", "TaskApprevalPlugin_44", "ssc-task-formplugin"));
            return;
        }
        if ((taskTypeList == null) || (taskTypeList.size() == 0)) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的任务类型！", "TaskApprevalPlugin_45", "ssc-task-formplugin"));
            return;
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only reasons configured for the task's first bill type and first task type are offered.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();

        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        // The third condition keeps only enabled reasons.
        QFilter enableFil = new QFilter("enable", "=", '1');

        filter.setFilter(baseDataFilter);
        // setFilter replaces the filter set before, so all three are joined into one.
        filter.setFilter(enableFil.and(baseDataFilter).and(new QFilter("id", "in", idSet)));

        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
        String withdrawal = this.getPageCache().get("withdrawal");

        // Ids cached by a previous choice, or seeded from the saved reject data, are preselected.
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }

        view.showForm(para);
    }

    /**
     * 提交
     *
     */
    private void doSubmitNew(boolean isNext) {
        IPageCache pageCache = getView().getPageCache();
        IDataModel model = getModel();
        // Each failed check below returns without submitting; operation values with no branch go
        // straight to submit.
        String operation = (String) model.getValue("operationgroupfield");

        if ("1".equals(operation)) {
            if (!super.checkRole("tk_mytask_pass")) {
                return;
            }
            // Pass also requires the manual checkpoints to be selected.
            if (!ArtiCheckPointService.isArtiCheckPointSelected(getView(), model)) {
                return;
            }
        } else if ("2".equals(operation)) {
            if (!super.checkRole("tk_mytask_nopass")) {
                return;
            }

            Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
            // When the decision item is cached as required, an id of 0 counts as none chosen and
            // the reject is refused.
            if (StringUtils.equals("0",pageCache.get(FIELD_ISMUSTINPUT)) && curDecisionItem.longValue()==0){
                getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10", "ssc-task-formplugin"));
                return;
            }

            String withdrawal = (String) model.getValue("withdrawal");
            if (withdrawal != null) {
                // Spaces and newlines are stripped only for this emptiness check, e.g. " \n "
                // counts as empty; the model value is not changed.
                withdrawal = withdrawal.replaceAll(" +",
                        "").replaceAll("\n",
                        "");
            }
            if (StringUtils.isEmpty(withdrawal)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin"));
                return;
            }
        } else if ("3".equals(operation)) {
            if (!super.checkRole("tk_mytask_pause")) {
                return;
            }
        } else if ("5".equals(operation)) {
            if (!super.checkRole("tk_cancelpause")) {
                return;
            }
        }

        long startTime =  System.currentTimeMillis();
        // Time is measured around the submission and logged in whole seconds.
        taskApproveSubmit(isNext);

        long endTime =  System.currentTimeMillis();
        log.info("HRTaskApproveDetailEdit taskApproveSubmit，耗时 {} 秒",(endTime - startTime) / 1000);
    }

    /**
     * 取消暂挂
     */
    private void cancelPause() {
        // Only the four pause states may be cancelled; a missing task reads as "empty" and is
        // refused.
        String state = getSelectRowDataState();
        List<String> pauseStates = Arrays.asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        if (!pauseStates.contains(state)) {
            getView().showTipNotification(ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂", "TaskApprevalPlugin_11", "ssc-task-formplugin"));
            return;
        }
        long taskId = getCacheTaskIDLong();
        // The sub page and app ids are added when the embedded bill is open, so the service can
        // act on that page.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);

        IFormView subView = getSubViewByPageCachePgID();
        if (subView != null) {
            String subPageId = subView.getPageId();
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
        }

        Map<String, Object> resultMap = SSCServiceHelper.cancelPendTask(taskId, false, paramMap);
        String success = (String) resultMap.get("success");
        if ("true".equals(success)) {
            List<Map<String, Object>> approvalRecordItems = TaskApproveService.setPauseRecord(taskId, false);
            // The pause record panel is refreshed only when its page id is cached.
            String pageId = getPageCache().get("hstc_tkappausere_pageid");
            if (StringUtils.isNotEmpty(pageId)) {
                IFormView formView = getView().getView(pageId);
                ((ApprovalRecord) formView.getControl("pauserecordap")).setData(approvalRecordItems);
                getView().sendFormAction(formView);
            }

            String taskid = getPageCache().get("taskid");
            TaskApproveFormHelper.saveArtiCheckPointInfo(null, Long.parseLong(taskid), getModel(), null, false, null, null);

            getModel().setValue("operationgroupfield", "1");
            getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
            // The cached state must change before setApproveInfoVisible runs, because it reads the
            // state from the cache; the layout then switches from the paused view to pass.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            this.setApproveInfoVisible(getView(), getModel(), true);
        } else if ("false".equals(success)) {
            // On failure a bill result is shown in the embedded bill, and without one only
            // warnings or untyped messages are shown.
            OperationResult opResult = (OperationResult) resultMap.get("billOpResult");
            if (opResult != null) {
                if (!opResult.isSuccess() && subView != null) {
                    subView.showOperationResult(opResult);
                    getView().sendFormAction(subView);
                }
            } else {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                }
            }
        }
    }

    private void openDecisionRejectionDialog() {
        String taskId = getPageCache().get("taskid");
        String decisionValue = getDecisionValue();

        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_decisionrejection");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
        // The chooser gets the task id, the current decision value and the cached node id, so it
        // can mark the current choice; its result returns through reDecisionRejection.
        para.setCustomParam("taskId", taskId);
        para.setCustomParam("decisionValue", decisionValue);
        para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
        getView().showForm(para);
    }

    /**
     * 非嵌入单据保存，直接保存在任务上
     */
    private boolean notEmbedBillSave() {
        // 获取对应的任务
        DynamicObject task = TaskService.getInstance().queryTaskData(Long.parseLong(getPageCache().get("taskid")),
                "pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,"
                        + "decisionitem,decisionitemnew,unpassreasonid,"
                        + "pendingopinion,pendingopinions,rescanopinion,unpassreasondesc,unpassreasondata,"
                        + "itemid", true);
        //获取单据的数据包
        DynamicObject billData = getSubViewBilldata();
        // The bill data is checked first; without it the save stops with an error and returns
        // false, so doSave reports no success.
        if (billData == null) {//说明单据插件未加载数据
            log.info("billData is null");
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "HRTaskApproveDetailEdit_0",
                    "ssc-hstc-formplugin"));
            return false;
        }

        // A missing task stops the save quietly with false.
        if (task == null) {
            log.info("task is null");
            return false;
        }

        // For bills not from the KDCC ERP, the whole bill is serialized to JSON, with all locale
        // values and non-database properties, into bizdata_tag; KDCC bills were saved by their own
        // service in click().
        if (!"KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {

            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(billData.getDynamicObjectType());
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String json = jser.serializeToString(billData, null);
            task.set("bizdata_tag", json);
        }

        String approveOp = (String) this.getModel().getValue("operationgroupfield");


        // Pause ("3") keeps the stored opinion and inner message; other operations store the
        // opinion cut to 2000 characters, e.g. a 2500-character opinion keeps characters 0 to
        // 1999.
        if (!"3".equals(approveOp)) {
            Object opinionObj = this.getModel().getValue("opinion");
            if (opinionObj != null) {
                String opinion = String.valueOf(opinionObj);
                task.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
            }
            task.set("innermsg", this.getModel().getValue("innermsg"));
        }
        // 保存审批操作及相关信息
        task.set("approveop", this.getModel().getValue("operationgroupfield"));
        task.set("decisionitem", this.getModel().getValue("decisionitem"));
        task.set("decisionitemnew", this.getModel().getValue("curdecisionitem"));
        // The cached reject-to node id is stored as the task's itemid.
        task.set("itemid", this.getPageCache().get("nodeItemId"));
        task.set("unpassreasondesc", this.getModel().getValue("withdrawal"));

        task.set("pendingopinion", getModel().getValue("pendingopinion"));
        Object pendingopinions = getModel().getValue("pendingopinions");
        task.set("pendingopinions", pendingopinions);
        task.set("rescanopinion", getModel().getValue("rescanopinion"));
        // The cached JSON list of chosen reject reason ids is stored as unpassreasondata.
        task.set("unpassreasondata", getPageCache().get("withdrawal"));

        String apprevalmessage = String.valueOf(this.getModel().getValue("opinion"));
        String operation = (String) this.getModel().getValue("operationgroupfield");
        // The typed opinion is cached under the matching pass or fail key, as closedCallBack does.
        if ("1".equals(operation)) {
            this.getPageCache().put("apprevalmessage_success", apprevalmessage);
        } else if ("2".equals(operation)) {
            this.getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
        // The task row is saved directly, without running bill operations.
        SaveServiceHelper.save(new DynamicObject[]{task});
        return true;
    }

    private void taskApproveSubmit(boolean isNext) {
        long startTime =  System.currentTimeMillis();
        IDataModel model = this.getModel();

        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);

        String taskId = this.getPageCache().get("taskid");
        Long taskIdLong = Long.valueOf(taskId);
        String operation = (String) model.getValue("operationgroupfield");

        String decisionItem = (String) model.getValue("decisionitem");
        Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
        String opinion = (String) model.getValue("opinion");
        String withdrawal = (String) model.getValue("withdrawal");
        String withdrawalId = getPageCache().get("withdrawal");
        String innerMsg = (String) this.getModel().getValue("innermsg");

        String nodeItemId = this.getPageCache().get("nodeItemId");
        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
        // Each pending reason row's fbasedataid primary key becomes an entry of
        // pendingOpinionList.
        List<Object> pendingopinionsCollect = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid")).map(DynamicObject::getPkValue).collect(Collectors.toList());
        String pendingopinion = (String) this.getModel().getValue("pendingopinion");
        String rescanOpinion = (String) this.getModel().getValue("rescanopinion");

        paramMap.put("taskId", taskIdLong);
        paramMap.put("operation", operation);

        long currUserId = RequestContext.get().getCurrUserId();
        // The current user id travels with the request as currentPersonId.
        paramMap.put("currentPersonId", currUserId);

        paramMap.put("decisionItem", decisionItem);
        // 决策项id
        paramMap.put("curDecisionItem", curDecisionItem);
        paramMap.put("opinion", opinion);
        paramMap.put("withdrawal", withdrawal);
        // Reject reason ids are sent only when some were chosen or seeded from the saved data.
        if (StringUtils.isNotEmpty(withdrawalId)) {
            List<Long> withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList", withdrawalIdList);
        }
        paramMap.put("innerMsg", innerMsg);
        paramMap.put("nodeItemId", nodeItemId);

        paramMap.put("reason", pendingopinion);
        // 对应的暂挂原因id
        paramMap.put("pendingOpinionList", pendingopinionsCollect);
        paramMap.put("rescanOpinion", rescanOpinion);
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());

        IFormView subView = getSubViewByPageCachePgID();
        // The sub page and app ids let the service work on the embedded bill's page.
        if (subView != null) {
            String subPageId = subView.getPageId();
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
        }
        DynamicObject billData = getSubViewBilldata();
        // Submission stops here when the embedded bill is not loaded, for every operation, pause
        // included.
        if (billData == null) {//说明单据插件未加载数据
            log.info("billData is null");
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "HRTaskApproveDetailEdit_0", "ssc-hstc-formplugin"));
            return;
        }


        // Bill data is sent only for pass and reject.
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
        }

        IFormView formView = getSubViewByPageCachePgID();
        long endTime =  System.currentTimeMillis();
        log.info("HRTaskApproveDetailEdit taskApproveSubmit before ，耗时 {} 秒",(endTime - startTime) / 1000);

                // 记录当前任务的接收时间和id
        DynamicObject curtask = TaskService.getInstance().getTaskById("id,receivetime",
                TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class), TaskApproveFormHelper.isProcessingTask(getView()));
        if (curtask != null) {
            this.getView().getFormShowParameter().setCustomParam("curtask_receivetime", curtask.get("receivetime"));
            this.getView().getFormShowParameter().setCustomParam("curtask_id", curtask.get("id"));
        }

        if (formView != null) {
            // The embedded bill's model is flagged as changed before the service call.
            formView.getModel().setDataChanged(true);
        }
        Map<String, Object> resultMap = SSCServiceHelper.taskApproveSubmit(paramMap);
        String success = (String) resultMap.get("success");
        // On failure a bill result is shown in the embedded bill; otherwise warning, error and
        // untyped messages show as tips and a pop type shows a message box.
        if ("false".equals(success)) {
            OperationResult opResult = (OperationResult) resultMap.get("billOpResult");
            if (opResult != null) {
                if (!opResult.isSuccess()) {
                    if (subView != null) {
                        subView.showOperationResult(opResult);
                        getView().sendFormAction(subView);
                    }
                }
            } else {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14", "ssc-task-formplugin");
                    getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
            }
        } else if ("true".equals(success)) {
            // After success, pass and reject save checkpoints linked to the history record, and
            // pause saves them against the live task.
            if ("1".equals(operation) || "2".equals(operation)) {
                startTime =  System.currentTimeMillis();
                afterApproveSuccess(taskId, operation);
                endTime =  System.currentTimeMillis();
                log.info("HRTaskApproveDetailEdit taskApproveSubmit afterApproveSuccess ，耗时 {} 秒",(endTime - startTime) / 1000);
            } else if ("3".equals(operation)) {
                startTime =  System.currentTimeMillis();
                afterApproveSuccessByOtherOpr(taskId, operation);
                endTime =  System.currentTimeMillis();
                log.info("HRTaskApproveDetailEdit taskApproveSubmit afterApproveSuccessByOtherOpr ，耗时 {} 秒",(endTime - startTime) / 1000);
            }
            // Submit-and-next loads the next task into this view and closes the form if that
            // throws; plain submit closes it.
            if (isNext) {
                IFormView view = this.getView();
                try {
                    startTime =  System.currentTimeMillis();
                    TaskApproveFormHelper.getNextTask(this.getView());
                    endTime =  System.currentTimeMillis();
                    log.info("HRTaskApproveDetailEdit taskApproveSubmit before ，耗时 {} 秒",(endTime - startTime) / 1000);
                } catch (Exception e) {
                    log.error("任务审批完成，提交并下一条报错", e);
                    view.close();
                }
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * 获取选中任务状态
     */
    private String getSelectRowDataState() {
        long taskId = getCacheTaskIDLong();
        DynamicObject dynamicObject = TaskRepository.getInstance().queryTaskData(taskId, "state");
        if (dynamicObject == null) {
            // "empty" stands for a task that was not found and matches no pause state.
            return "empty";
        }
        return dynamicObject.getString("state");
    }

    /**
     * 审批成功后的后续操作
     */
    private void afterApproveSuccess(String taskId, String operation) {

        String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, billtype.id";
        // The history record is looked up by the task id first, then by a record whose
        // sourcetaskid is this task.
        DynamicObject taskHistoryDo = TaskHistoryRepository.getInstance().queryTaskHistoryData(Long.parseLong(taskId), selectFields);
        if (taskHistoryDo == null) {
            QFilter qFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
            taskHistoryDo = TaskHistoryRepository.getInstance().queryTaskHistoryData(selectFields, new QFilter[]{qFilter});
        }
        if (taskHistoryDo != null) {
            Long historyId = taskHistoryDo.getLong("id");
            Long billTypeId = taskHistoryDo.getLong("billtype.id");
            Long tasktypeid = taskHistoryDo.getLong("tasktypeid.id");
            // Checkpoint info is linked to the history id, bill type and task type when a history
            // record exists, and saved without them otherwise.
            TaskApproveFormHelper.saveArtiCheckPointInfo(operation, Long.parseLong(taskId), getModel(), historyId, false, billTypeId, tasktypeid);
        } else {
            TaskApproveFormHelper.saveArtiCheckPointInfo(operation, Long.parseLong(taskId), getModel(), null, false, null, null);
        }
    }

    /**
     * 非审批操作的成功后操作(目前只有暂挂)
     */
    private void afterApproveSuccessByOtherOpr(String taskId, String operation) {
        String selectFields = "id, sscid, sourcetaskid, billid, billnumber,billtype.id,tasktypeid.id,pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,decisionitemnew,unpassreasonid,pendingopinion,pendingopinions,rescanopinion,unpassreasondesc,unpassreasondata,itemid";
        // The task is read as a live task; when it is not found nothing is saved.
        DynamicObject task = TaskService.getInstance().queryTaskData(Long.parseLong(taskId), selectFields, true);

        if (task != null) {
            String apprevalmessage = String.valueOf(this.getModel().getValue("opinion"));
            if ("1".equals(operation)) {
                this.getPageCache().put("apprevalmessage_success", apprevalmessage);
            } else if ("2".equals(operation)) {
                this.getPageCache().put("apprevalmessage_fail", apprevalmessage);
            }
            // The task's own id is passed as the history id together with its bill type and task
            // type.
            Long historyId = task.getLong("id");
            Long billTypeId = task.getLong("billtype.id");
            Long tasktypeid = task.getLong("tasktypeid.id");
            TaskApproveFormHelper.saveArtiCheckPointInfo(operation, Long.parseLong(taskId), getModel(), historyId, false, billTypeId, tasktypeid);
        }
    }

    /**
     * 销毁
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }
}
