/*
 * Drives an HR task detail page. Before the form opens, it finds the task (live first, then
 * history) and writes the activity id, activity number, processing and pending flags and state
 * into the show parameters; if no task is found, the open is cancelled with a message. During
 * loading it asks a business share service which form to embed and which toolbar buttons to offer,
 * and caches the reply in the page cache. It then sets the pending buttons, rebuilds the dynamic
 * "act_" buttons and embeds the business form in a container. Detail plugins are found by the
 * cached form number, or else by the activity number, and can take over view building, button
 * lists, operations and callbacks; with none configured, the default handling runs.
 */
package kd.ssc.hstc.formplugin.web;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.ssc.hstc.business.service.DetailPluginConfService;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HSTCServiceHelper;
import kd.ssc.hstc.business.servicehelper.SSCServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.TaskApproveHrBaseFormPlugin;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveShowFormHelper;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * HR实时任务动态详情插件
 */
public class HRTaskDetailEdit extends TaskApproveHrBaseFormPlugin implements RowClickEventListener {
    private static final Log LOGGER = LogFactory.getLog(HRTaskDetailEdit.class);

    /**
     * Page cache key for the comma-joined keys of the dynamic buttons inserted by the last build,
     * so the next build can delete them before adding new ones.
     */
    private static final String CACHEKEY_LASTDYN_BTNKEYS = "lastdynBtns";
    /**
     * Page cache key for the form number returned by the business service; getActPlugins,
     * setBizButton, doOpenStandardBillView and itemClick all read it.
     */
    private static final String CACHEKEY_SHOWFORMNUMBER = "showFormNumber";

    private static final String BTN_TK_PEND = "tk_pend"; //暂挂

    private static final String BTN_TK_CANCELPEND = "tk_cancelpend"; //取消暂挂

    private static final String TOOLBARAP = "toolbarap";

    private static final String BILLCONTAINER = "billcontainer";
    /**
     * Custom param flag that preOpenForm sets so that appendCustomParams knows the task lookup has
     * already run for this show parameter.
     */
    private static final String IFAPPENDACTCUSTOMPARAMS = "ifAppendActCustomParams";

    /**
     * Close-callback action id of the pending-reason dialog, matched in closedCallBack.
     */
    private static final String ACTION_REPENDING = "action_repending";

    //预打开表单
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The task lookup writes activityId, activityNumber, ifProcessing, ifPending,
        // ifAutoPending and state into this same show parameter; the flag below is set whether the
        // lookup succeeds or not.
        FormShowParameter formShowParameter = args.getFormShowParameter();
        Tuple<Boolean, String> tuple = appendActCustomParams(formShowParameter);
        formShowParameter.setCustomParam(IFAPPENDACTCUSTOMPARAMS, Boolean.TRUE);
        // On failure the open is cancelled with the message from the tuple, and no detail plugin
        // sees the event.
        if (!tuple.item1) {
            args.setCancel(true);
            args.setCancelMessage(tuple.item2);
        } else {
            // Plugins here are found only by the activity number just written, unlike
            // getActPlugins, which tries the cached form number first.
            String entityNumber = ObjectUtils.getStringValOfObject(formShowParameter.getCustomParam("activityNumber"));
            List<AbstractHRTaskDetailPlugin> actPlugins = DetailPluginConfService.getInstance().getDetailPlugins(entityNumber);
            if (CollectionUtils.isNotEmpty(actPlugins)) {
                for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                    actPlugin.preOpenForm(args);
                }
            }
        }
    }

    /**
     * Registers the toolbar for item clicks so that itemClick receives both the pending buttons
     * and the dynamic "act_" buttons.
     */
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void appendCustomParams() {
        // If preOpenForm already did the lookup, the flag is reset to false and the show parameter
        // is re-cached so that a later call runs the lookup itself; otherwise the lookup runs
        // here. In both cases the business service call follows, before the superclass appends its
        // own params.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        boolean ifAppendActCustomParams = ObjectUtils.getBooleanValOfObject(formShowParameter.getCustomParam(IFAPPENDACTCUSTOMPARAMS));
        //已经在预打开表单中初始化过,此处逻辑无需再执行
        if (ifAppendActCustomParams) {
            formShowParameter.setCustomParam(IFAPPENDACTCUSTOMPARAMS, Boolean.FALSE);
            getView().cacheFormShowParameter();
        } else {
            appendActCustomParams(formShowParameter);
        }
        doInvokeBizService();
        super.appendCustomParams();
    }

    @Override
    public void entryRowClick(RowClickEvent arg) {
        // Row clicks are dropped when "from" equals "admin" or the pool type equals the COMPLETE
        // value; every other case goes to the superclass handling.
        String pooltype = TaskApproveFormHelper.getCustomParam(this.getView(), "pooltype");
        String fromList = TaskApproveFormHelper.getCustomParam(this.getView(), "from");
        boolean isAdminView = "admin".equals(fromList);
        //HR管理员查看,以及共享池任务只给查看权限
        if (isAdminView || TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            return;
        }
        super.entryRowClick(arg);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Uses the same admin-or-COMPLETE test as entryRowClick, so these viewers get a read-only
        // entry grid.
        String pooltype = TaskApproveFormHelper.getCustomParam(this.getView(), "pooltype");
        String fromList = TaskApproveFormHelper.getCustomParam(this.getView(), "from");
        boolean isAdminView = "admin".equals(fromList);

        if (isAdminView || TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            // 表体不可操作
            this.getView().setEnable(Boolean.FALSE, "entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Besides disabling the grid as a whole, the checkbox cell of each existing row is
            // disabled one by one.
            for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                getView().setEnable(Boolean.FALSE, rowIndex, "checkboxfield");
            }

        }
        // Panel visibility is adjusted for every viewer, not only in the read-only case.
        setVisibleWithCheckPoint();
    }

    /**
     * 取消Flexpanel
     */
    private void setVisibleWithCheckPoint() {
        boolean ifHideCheckpoint = ObjectUtils.getBooleanValOfObject(getPageCache().get("hide-checkpointpanelap"));
        boolean ifHideGPTPanel = ObjectUtils.getBooleanValOfObject(getPageCache().get("hide-gptpanelap"));
        LOGGER.info("cacheKey:{}, cacheValue:{}", "hide-checkpointpanelap", ifHideCheckpoint);
        // If both the checkpoint and GPT panels are flagged hidden, the whole approveop control is
        // hidden. If only the checkpoint panel is, flexpanelap3 is hidden and the lower pane of
        // the split container is collapsed. If only the GPT flag is set, nothing changes.
        if (ifHideGPTPanel && ifHideCheckpoint) {
            getView().setVisible(Boolean.FALSE, "approveop");
        } else if (ifHideCheckpoint) {
            getView().setVisible(Boolean.FALSE, "flexpanelap3");
            SplitContainer auditContainer = (SplitContainer) this.getControl("auditsplitcontainer");
            //隐藏下方
            auditContainer.hidePanel(SplitDirection.down, true);
        }
    }

    private Tuple<Boolean, String> appendActCustomParams(FormShowParameter currentShowParameter) {
        // Returns (true, null) on success, or (false, message) when the task is in neither live
        // nor history data. When the ifProcessing param is absent, the flag is derived from
        // sourcetaskid instead. Example: no ifProcessing param and sourcetaskid 0 gives
        // ifProcessing true; sourcetaskid 123 gives false.
        long taskId = ObjectUtils.getLongValOfObject(currentShowParameter.getCustomParam("taskid"));
        boolean ifProcessing = ObjectUtils.getBooleanValOfObject(currentShowParameter.getCustomParam("ifProcessing"));
        if (currentShowParameter.getCustomParam("ifProcessing") == null) {
            //为了防止直接打开审批页面，需要依据sourcetaskid判断是否是已处理任务
            ifProcessing = ObjectUtils.getLongValOfObject(currentShowParameter.getCustomParam("sourcetaskid")) == 0L;
        }
        boolean nowProcessing = ifProcessing;
        boolean ifPending = false;
        boolean ifAutoPending = false;
        // The live lookup also loads pendingopinions. The history fallback does not, but it sets
        // nowProcessing to false, so the pending opinions are not read on that path.
        DynamicObject taskInfo = TaskService.getInstance().getTaskById("id,billlongid,billtype.bindbill.number,state,pendingopinions", taskId, ifProcessing);
        if (taskInfo == null) {
            //为了防止从共享池打开待办单据，与查看逻辑相同
            nowProcessing = false;
            taskInfo = TaskService.getInstance().getTaskHistory(taskId, "id,billlongid,billtype.bindbill.number,state");
        }
        if (taskInfo == null) {
            LOGGER.info("taskId:{}", taskId);
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("未找到对应任务数据，请联系管理员。", "HRTaskDetailEdit_1", "ssc-hstc-formplugin"));
        }
        //重新设置nowProcessing
        if (ifProcessing != nowProcessing) {
            ifProcessing = nowProcessing;
            String invoker = ObjectUtils.getStringValOfObject(currentShowParameter.getCustomParam("invoker"));
            TaskApproveShowFormHelper.setCustomParam(currentShowParameter, taskInfo.getLong("id"), ifPending, invoker);
        }
        String state = taskInfo.getString("state");
        // Pending flags are computed only for processing tasks; for history tasks both stay false.
        if (ifProcessing) {
            DynamicObjectCollection pendingopinions = taskInfo.getDynamicObjectCollection("pendingopinions");
            // Auto-pending holds when any pending opinion's base data id equals this fixed id
            // literal; setAuditButtonVisble then also hides cancel-pause.
            if (pendingopinions != null && pendingopinions.stream().anyMatch(pendingopinion -> 1950795026489448448L == pendingopinion.getLong("fbasedataid.id"))) {
                ifAutoPending = true;
            }
            // ifPending is true only when the task state equals the PAUSE value.
            ifPending = TaskStateEnum.PAUSE.getValue().equals(state);
        }

        // These params are what preOpenForm, doInvokeBizService, setAuditButtonVisble and
        // itemClick read later.
        currentShowParameter.setCustomParam("activityId", taskInfo.getLong("billlongid"));
        currentShowParameter.setCustomParam("activityNumber", taskInfo.getString("billtype.bindbill.number"));
        currentShowParameter.setCustomParam("ifProcessing", ifProcessing);
        currentShowParameter.setCustomParam("ifPending", ifPending);
        currentShowParameter.setCustomParam("ifAutoPending", ifAutoPending);
        currentShowParameter.setCustomParam("state", state);
        return Tuple.create(Boolean.TRUE, null);
    }

    /**
     * 执行业务调用
     */
    private void doInvokeBizService() {
        // Every plugin is called, with no early exit. If at least one returns true from
        // showCustomBizViewAndButtons, the default service call is skipped entirely, nothing is
        // cached, and the later button and embed steps return early.
        long taskId = TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
        boolean flag = false;
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                if (actPlugin.showCustomBizViewAndButtons(this.getView(), taskId)) {
                    flag = true;
                }
            }
        }
        if (flag) {
            return;
        }
        Long activityId = TaskApproveFormHelper.getCustomParam(this.getView(), "activityId", Long.class);
        String activityNumber = TaskApproveFormHelper.getCustomParam(this.getView(), "activityNumber");

        // Without an activity number nothing is cached, so setBizButton and doOpenStandardBillView
        // find no form number and return early.
        if (activityNumber == null) {
            return;
        }
        try {
            // The reply is read as a map with success, message and data; data in turn holds
            // showform, customParams and buttons.
            Map<String, Object> rpcResult = (Map<String, Object>) HSTCServiceHelper.invokeBizShareService(activityId, activityNumber);
            boolean success = ObjectUtils.getBooleanValOfObject(rpcResult.get("success"));
            if (!success) {
                LOGGER.info("fail to getButtonViewByActivityId, rpcResult:{}", rpcResult);
                String message = ObjectUtils.getStringValOfObject(rpcResult.get("message"));
                getView().showErrorNotification(message);
                return;
            }
            Map<String, Object> showInfoMap = (Map<String, Object>) rpcResult.get("data");

            String showFormNum = ObjectUtils.getStringValOfObject(showInfoMap.get("showform"));
            // The page cache stores strings, so the maps are kept as JSON and deserialized by
            // setBizButton and doOpenStandardBillView.
            getPageCache().put(CACHEKEY_SHOWFORMNUMBER, showFormNum);
            Map<String, Object> customParams = (Map<String, Object>) showInfoMap.get("customParams");

            getPageCache().put("showFormShowInfoMap", SerializationUtils.toJsonString(showInfoMap));
            getPageCache().put("showFormCustomParams", SerializationUtils.toJsonString(customParams));
            getPageCache().put("showFormRpcResult", SerializationUtils.toJsonString(rpcResult));
        } catch (Exception exception) {
            LOGGER.error(exception);
            getView().showErrorNotification(ResManager.loadKDString("专业应用相关服务未找到，请稍后重试。", "HRTaskDetailEdit_0", "ssc-hstc-formplugin"));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Derives the admin view from the "from" param, then applies pending button visibility and
        // rebuilds the dynamic business buttons.
        String fromList = TaskApproveFormHelper.getCustomParam(this.getView(), "from");
        boolean isAdminView = "admin".equals(fromList);
        setAuditButtonVisble(isAdminView);
        setBizButton(isAdminView);
    }

    @Override
    public FormShowParameter doOpenStandardBillView() {
        // Returns null, so nothing is embedded, when no form number was cached or when any
        // plugin's showCustomBizView returns true. Otherwise it returns the show parameter built
        // from the cached service reply.
        long taskId = TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
        Long activityId = TaskApproveFormHelper.getCustomParam(this.getView(), "activityId", Long.class);
        String showFormNum = getPageCache().get(CACHEKEY_SHOWFORMNUMBER);
        if (StringUtils.isEmpty(showFormNum)) {
            return null;
        }
        Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("showFormCustomParams"), Map.class);
        Map<String, Object> rpcResult = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("showFormRpcResult"), Map.class);
        FormShowParameter formShowParameter = genBizFormShowParameter(activityId, showFormNum, customParams);
        // The child page id is cached before the plugins run; itemClick later passes it to each
        // plugin's callOperation.
        getPageCache().put("childPageId", formShowParameter.getPageId());
        boolean flag = false;
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                if (actPlugin.showCustomBizView(this.getView(), taskId, formShowParameter, rpcResult)) {
                    flag = true;
                }
            }
        }
        if (flag) {
            return null;
        }
        return formShowParameter;
    }

    /**
     * 设置暂挂&取消暂挂按钮
     */
    private void setAuditButtonVisble(boolean isAdminView) {
        // Both buttons are first shown to non-admins and hidden for admins, then narrowed. A
        // processing task in PAUSE state keeps only cancel-pause, which is hidden too when
        // auto-pending. A processing task not in PAUSE keeps only pend. A non-processing task
        // shows neither. Example: processing, PAUSE, ifAutoPending true leaves both hidden.
        if (isAdminView) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_TK_PEND, BTN_TK_CANCELPEND});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{BTN_TK_PEND, BTN_TK_CANCELPEND});
        }
        boolean ifProcessing = TaskApproveFormHelper.isProcessingTask(getView());
        String state = TaskApproveFormHelper.getCustomParam(this.getView(), "state");
        boolean ifAutoPending = TaskApproveFormHelper.getCustomParam(this.getView(), "ifAutoPending", Boolean.class);
        if (ifProcessing) {
            boolean ifPending = TaskStateEnum.PAUSE.getValue().equals(state);
            if (ifPending) {
                getView().setVisible(Boolean.FALSE, new String[]{BTN_TK_PEND});
                if (ifAutoPending) {
                    getView().setVisible(Boolean.FALSE, new String[]{BTN_TK_CANCELPEND});
                }
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{BTN_TK_CANCELPEND});
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_TK_PEND, BTN_TK_CANCELPEND});
        }
    }

    /**
     * 添加专业应用按钮
     */
    private void setBizButton(boolean isAdminView) {
        // With no cached form number it returns before touching the toolbar, so buttons from an
        // earlier build stay in place.
        String showFormNum = getPageCache().get(CACHEKEY_SHOWFORMNUMBER);
        if (StringUtils.isEmpty(showFormNum)) {
            return;
        }
        Map<String, Object> showInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("showFormShowInfoMap"), Map.class);
        List<Map<String, Object>> buttonInfos = (List<Map<String, Object>>) showInfoMap.get("buttons");
        // Each plugin receives the list returned by the previous one, forming a chain. With no
        // plugins, admin viewers get an empty list and so end up with no dynamic buttons.
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                buttonInfos = actPlugin.getCustomBtnInfos(this.getView(), buttonInfos);
            }
        } else if (isAdminView) {
            buttonInfos = Lists.newArrayList();
        }
        Container toolBar = (Container) getView().getControl(TOOLBARAP);
        // Buttons from the last build are deleted first so that binding again does not duplicate
        // them.
        String dynBtnsStr = getPageCache().get(CACHEKEY_LASTDYN_BTNKEYS);
        if (StringUtils.isNotEmpty(dynBtnsStr)) {
            toolBar.deleteControls(dynBtnsStr.split(","));
        }
        // With an empty list, the old buttons are removed and nothing new is inserted.
        if (CollectionUtils.isNotEmpty(buttonInfos)) {
            genBizButtons(buttonInfos, toolBar);
        }
    }

    private void genBizButtons(List<Map<String, Object>> buttonInfos, Container toolBar) {
        LOGGER.info("buttonInfos:{}", buttonInfos);
        // Buttons go in at consecutive positions from 0, so they lead the toolbar in service
        // order. Skipped close and refresh entries do not advance the index. Example: [submit,
        // close, audit] gives act_submit at 0 and act_audit at 1, and caches
        // "act_submit,act_audit".
        int index = 0;
        List<String> dynBtns = Lists.newArrayListWithCapacity(buttonInfos.size());
        for (Map<String, Object> buttonInfo : buttonInfos) {
            String key = "act_" + ObjectUtils.getStringValOfObject(buttonInfo.get("btnkey"));

            LocaleString name = new LocaleString(ObjectUtils.getStringValOfObject(buttonInfo.get("btnname")));
            String operationKey = ObjectUtils.getStringValOfObject(buttonInfo.get("opkey"));
            //这两个按钮没有意义，不需要添加
            if ("close".equals(operationKey) || "refresh".equals(operationKey)) {
                continue;
            }
            dynBtns.add(key);
            // The operation key is cached under the prefixed button key; itemClick reads it back
            // when that button is clicked.
            getPageCache().put(key, operationKey);
            BarItemAp barItemAp = ControlUtil.genBarItemAp(key, name, "", false);
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(2);
            items.add(barItemAp.createControl());
            toolBar.insertControls(index, items);
            index++;
        }
        // The cached key list matches exactly the buttons that were inserted, so the next build
        // deletes all of them.
        getPageCache().put(CACHEKEY_LASTDYN_BTNKEYS, String.join(",", dynBtns));
    }

    private FormShowParameter genBizFormShowParameter(Long pkId, String showFormNum, Map<String, Object> customParams) {
        // Reads the target form's runtime metadata by number. Bill models get a BillShowParameter
        // and base models a BaseShowParameter, each with the activity id as primary key; any other
        // model type keeps the plain FormShowParameter without a primary key.
        String aimFormId = MetadataDao.getIdByNumber(showFormNum, MetaCategory.Form);
        FormMetadata aimFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(aimFormId, MetaCategory.Form);
        FormShowParameter showFormParam = new FormShowParameter();
        if ("BillFormModel".equals(aimFormMeta.getModelType())) {
            showFormParam = new BillShowParameter();
            ((BillShowParameter) showFormParam).setPkId(pkId);
        } else if ("BaseFormModel".equals(aimFormMeta.getModelType())) {
            showFormParam = new BaseShowParameter();
            ((BaseShowParameter) showFormParam).setPkId(pkId);
        }
        showFormParam.setFormId(showFormNum);
        showFormParam.setAppId("hstc");
        if (customParams != null) {
            // Service custom params are applied first, so the id and showway set next overwrite
            // any keys of the same name.
            showFormParam.setCustomParams(customParams);
        }
        showFormParam.setCustomParam("id", pkId);
        showFormParam.setCustomParam("showway", "hstc");
        // The form is embedded in billcontainer, and closing it raises childviewclose in
        // closedCallBack.
        showFormParam.getOpenStyle().setShowType(ShowType.InContainer);
        showFormParam.getOpenStyle().setTargetKey(BILLCONTAINER);
        showFormParam.setCloseCallBack(new CloseCallBack(this, "childviewclose"));
        String fromList = TaskApproveFormHelper.getCustomParam(this.getView(), "from");
        // Admin viewers get the embedded form in view status only.
        if ("admin".equals(fromList)) {
            showFormParam.setStatus(OperationStatus.VIEW);
        }
        return showFormParam;
    }

    /**
     * 支持多插件
     */
    public List<AbstractHRTaskDetailPlugin> getActPlugins() {
        // Looks up plugins by the cached form number first, falling back to the activityNumber
        // param when that finds none.
        String entityNumber = ObjectUtils.getStringValOfObject(getPageCache().get(CACHEKEY_SHOWFORMNUMBER));
        List<AbstractHRTaskDetailPlugin> actPlugins = DetailPluginConfService.getInstance().getDetailPlugins(entityNumber);
        if (CollectionUtils.isEmpty(actPlugins)) {
            entityNumber = (String) getView().getFormShowParameter().getCustomParam("activityNumber");
            actPlugins = DetailPluginConfService.getInstance().getDetailPlugins(entityNumber);
        }
        //意味着插件里面不需要重新写一遍view，拿过来用
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            // Each call injects this view into every plugin returned, so plugins act on this page.
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                actPlugin.setView(getView());
            }
        }
        return actPlugins;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_TK_PEND.equals(itemKey)) {
            // A failed role check stops the click handling here.
            if (!checkRole("tk_mytask_pause")) {
                return;
            }
            openPendingDialog();
        } else if (BTN_TK_CANCELPEND.equals(itemKey)) {
            //取消暂挂权限校验
            if (!checkRole("tk_cancelpause")) {
                return;
            }
            cancelPauseOp();
        }
        // The pending buttons also reach this point and return here, since their keys lack the
        // "act_" prefix.
        if (!itemKey.startsWith("act_")) {
            return;
        }
        // The operation key was cached under this button key by genBizButtons.
        String operateKey = getPageCache().get(itemKey);
        LOGGER.info("itemKey:{}", itemKey);
        //单据Id
        FormShowParameter currentShowParameter = getView().getFormShowParameter();
        Long bizActiviyId = ObjectUtils.getLongValOfObject(currentShowParameter.getCustomParam("activityId"));
        String showFormNumber = getPageCache().get(CACHEKEY_SHOWFORMNUMBER);
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        // Without plugins, the operation runs directly on the business form number against the
        // activity id and its result is shown. With plugins, each plugin receives the call
        // together with the embedded page id, and no direct operation runs.
        if (CollectionUtils.isEmpty(actPlugins)) {
            OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, showFormNumber, new Object[]{bizActiviyId}, OperateOption.create());
            getView().showOperationResult(operationResult);
        } else {
            String childPageId = getPageCache().get("childPageId");
            Map<String, Object> paramsMap = new HashMap<>(2);
            paramsMap.put("childPageId", childPageId);
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                actPlugin.callOperation(this.getView(), showFormNumber, operateKey, bizActiviyId, paramsMap);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return from the pending dialog ends the handling before plugins see the event;
        // otherwise the pause runs and the event continues to the plugins.
        if (ACTION_REPENDING.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            pauseActionNew((Map<String, Object>) returnData);
        }
        // Plugins receive every callback. Only when none are configured does closing the embedded
        // child form either refresh or close this view, as TaskCommonService decides.
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                actPlugin.closedCallBack(closedCallBackEvent);
            }
        } else if ("childviewclose".equals(closedCallBackEvent.getActionId())) {
            TaskCommonService taskCommonService = TaskCommonService.getInstance();
            if (taskCommonService.ifUpdateCurrentView(this.getView())) {
                taskCommonService.updateCurrentView(this.getView());
            } else {
                taskCommonService.closeCurrentView(this.getView());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Message box results are only forwarded to each plugin; nothing else is done here.
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                actPlugin.confirmCallBack(messageBoxClosedEvent);
            }
        }
    }

    /**
     * 暂挂按钮操作
     */
    private void openPendingDialog() {
        // Opens the pending-reason selection as a modal, passing along this page's sscid; its
        // return is handled in closedCallBack under ACTION_REPENDING.
        IFormView view = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_pendingreasonsel");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setTargetKey("tabap");
        parameter.setHasRight(true);
        parameter.setCustomParam("sscid", ObjectUtils.getStringValOfObject(view.getFormShowParameter().getCustomParam("sscid")));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_REPENDING));
        view.showForm(parameter);
    }

    /**
     * 兼容暂挂原因
     *
     * @param dataMap
     */
    private void pauseActionNew(Map<String, Object> dataMap) {

        //任务id
        Long taskId = TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
        // The dialog's return map supplies the selected pending ids and the free-text reason.
        List<Long> pendingids = (List<Long>) dataMap.get("pendingids");
        String pending = ObjectUtils.getStringValOfObject(dataMap.get("reason"));
        Map<String, Object> resultMap = SSCServiceHelper.pendTask(taskId, pending, pendingids);
        // Success is compared as the string "false"; any other value, including a missing one,
        // counts as success.
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            String msg = (String) resultMap.get("msg");
            String msgType = (String) resultMap.get("msgType");
            // A non-empty msgType other than warn shows an error; an empty msgType or warn shows a
            // tip.
            if (!StringUtils.isEmpty(msgType) && !"warn".equals(msgType)) {
                //system或者其他msgType
                getView().showErrorNotification(msg);
            } else {
                //warn
                getView().showTipNotification(msg);
            }
            return;
        }
        // On success the current view is refreshed before the success message is shown.
        TaskCommonService.getInstance().updateCurrentView(this.getView(), true, false, false);
        getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "HRTaskDetailEdit_2", "ssc-hstc-formplugin"));
    }

    /**
     * 取消暂挂
     */
    private void cancelPauseOp() {
        //参数校验
        //任务id
        long taskId = TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
        // Re-reads the live task state rather than trusting the page params, since the task may
        // have changed after the page opened; no live task gives a tip asking to reopen the page.
        DynamicObject taskInfo = TaskService.getInstance().queryTaskById("state", taskId, true);
        if (taskInfo == null) {
            LOGGER.info("taskId:{}", taskId);
            getView().showTipNotification(ResManager.loadKDString("任务状态已变更，请重新打开页面。", "HRTaskDetailEdit_5", "ssc-hstc-formplugin"));
            return;
        }
        String state = taskInfo.getString("state");
        //当前状态
        if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂。", "HRTaskDetailEdit_3", "ssc-hstc-formplugin"));
            return;
        }
        Map<String, Object> resultMap = SSCServiceHelper.cancelPendTask(taskId, false);
        // Failure handling matches pauseActionNew: only the string "false" counts as failure, and
        // msgType chooses between error and tip.
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            String msg = (String) resultMap.get("msg");
            String msgType = (String) resultMap.get("msgType");
            if (!StringUtils.isEmpty(msgType) && !"warn".equals(msgType)) {
                //system或者其他msgType
                getView().showErrorNotification(msg);
            } else {
                //warn
                getView().showTipNotification(msg);
            }
            return;
        }
        TaskCommonService.getInstance().updateCurrentView(this.getView(), true, false, false);
        getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "HRTaskDetailEdit_4", "ssc-hstc-formplugin"));

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Configured plugins replace the default close handling; TaskCommonService is used only
        // when there are none.
        List<AbstractHRTaskDetailPlugin> actPlugins = getActPlugins();
        if (CollectionUtils.isNotEmpty(actPlugins)) {
            for (AbstractHRTaskDetailPlugin actPlugin : actPlugins) {
                actPlugin.beforeClosed(event);
            }
        } else {
            TaskCommonService.getInstance().beforeClosed(this.getView(), event);
        }
    }
}
