/*
 * Shows the current user's to-do tasks as a card list on a workbench and lets the user ask for new
 * tasks. Before data binding, tasks are loaded by person and, when set, by sscid. They are sorted
 * by task level priority and then receive time, and the first 40 fill the card entry. A "more"
 * label appears when a 41st task exists, and it opens the task pool list. The ask panel is shown
 * only while the sscid has tasks waiting for distribution. Clicking a subject opens a detail page.
 * The "ask" operation opens a modal form whose close callback reports the result and writes an
 * application log.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.ssc.util.LogBuildUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.business.service.TaskLevelService;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

public class WbTodoTaskPlugin extends WbCardCommonPlugin {

    private static final Log LOGGER = LogFactory.getLog(WbTodoTaskPlugin.class);

    private static final String ENTRYENTITY = "entryentity";
    private static final String LBL_MORE = "lblmore";
    private static final String ACTION_ASKTASK = "action_asktask";
    /**
     * Caps the rows copied into the card entry; the query asks for 41, one more than this, so the
     * extra row only signals that more tasks exist.
     */
    private static final int MAX_COUNT = 40;
    private static final String FLEXPANEL_ASK = "flexpanel_ask";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        QFilter qFilter = getListQFilter();

        // load one row more than shown to detect whether there are more tasks
        DynamicObject[] taskInfos = TaskRepository.getInstance().loadTaskData(
                "id,subject,expirestate,tasklevelid,firstreceivetime,creator", new QFilter[]{qFilter},
                "tasklevelid.priority asc,receivetime asc", 41);

        initCardEntry(taskInfos);

        // With 41 rows loaded the label shows and 40 rows are displayed; with 40 or fewer it is
        // hidden, and a null or empty result also hides it.
        if (ObjectUtils.isNotEmpty(taskInfos) && taskInfos.length > MAX_COUNT) {
            getView().setVisible(Boolean.TRUE, new String[]{LBL_MORE});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{LBL_MORE});
        }


        // Counts tasks of this sscid in the to-be-distributed pool whose state is
        // to-be-distributed or distribution exception; when sscId is 0 this filter still tests
        // sscid = 0, unlike the list filter, which drops the condition.
        long sscId = getSscId();
        QFilter sscIdFilter = new QFilter("sscid", "=", sscId);
        QFilter toDisFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        QFilter stateFilter = new QFilter("state", "in",
                new String[]{TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue()});
        int countSSCId = TaskRepository.getInstance().countTask(
                new QFilter[]{sscIdFilter, toDisFilter, stateFilter});
        if (countSSCId > 0) {
            getView().setVisible(Boolean.TRUE, new String[]{FLEXPANEL_ASK});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{FLEXPANEL_ASK});
        }
    }

    /**
     * Replaces the card entry rows with the loaded tasks; on null or empty input it still clears
     * the entry and refreshes it, so rows from an earlier bind never stay visible.
     */
    private void initCardEntry(DynamicObject[] taskInfos) {

        if (ObjectUtils.isEmpty(taskInfos)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData(ENTRYENTITY);

            this.getView().updateView(ENTRYENTITY);
            return;
        }

        // Threshold taken from getMinPriority for this sscid; a row whose level priority exceeds
        // it has its level field hidden, e.g. threshold 1 hides a priority-3 level and shows a
        // priority-1 level.
        int priority = TaskLevelService.getInstance().getMinPriority(getSscId());

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("subject");
        vs.addField("expirestate");
        vs.addField("tasklevelid");
        vs.addField("firstreceivetime");
        vs.addField("creator");

        // Only the first MAX_COUNT rows are written, so a 41-row result fills indexes 0 to 39 and
        // the last row is dropped.
        int length = Math.min(taskInfos.length, MAX_COUNT);
        for (int i = 0; i < length; i++) {
            DynamicObject taskInfo = taskInfos[i];
            // Reference fields are stored by id ("tasklevelid.id", "creator.id") because the
            // setter fills base-data fields with their primary keys.
            vs.set("id", taskInfo.getLong("id"), i);
            vs.set("subject", taskInfo.getString("subject"), i);
            vs.set("expirestate", taskInfo.getString("expirestate"), i);
            vs.set("tasklevelid", taskInfo.getLong("tasklevelid.id"), i);
            vs.set("firstreceivetime", taskInfo.getDate("firstreceivetime"), i);
            vs.set("creator", taskInfo.getLong("creator.id"), i);

            if (taskInfo.getInt("tasklevelid.priority") > priority) {
                cardEntry.setChildVisible(false, i, new String[]{"tasklevelid"});
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are removed first so the batch creation below yields exactly the current
        // result rather than appending to it.
        model.deleteEntryData(ENTRYENTITY);

        // The batch load runs inside the model's init mode, between beginInit and endInit, so the
        // rows are treated as loaded data rather than user edits.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();

        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void registerListener(EventObject eventObject) {

        super.registerListener(eventObject);

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        // clicking a task subject opens its detail page
        cardEntry.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();

            if ("subject".equals(fieldName)) {

                int rowIndex = hyperLinkClickEvent.getRowIndex();
                long taskId = cardEntry.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex).getLong("id");

                DynamicObject taskInfo = TaskService.getInstance().getTaskById("id,tasktypeid.qualityjudge", taskId, true);
                // A null lookup means the task can no longer be fetched for this user; a tip is
                // shown and the view refreshed instead of opening a page.
                if (taskInfo == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("\u8be5\u4efb\u52a1\u72b6\u6001\u5df2\u53d8\u66f4\u3002", "WbTodoTaskPlugin_0", "ssc-hstc-formplugin"));
                    cardEntry.getView().updateView();
                    return;
                }

                IFormView formView = cardEntry.getView();

              boolean ifProcessing = true;

                // The quality-judge value "4" selects the general detail page; every other value,
                // including null, selects the approval detail page, and both always pass
                // ifProcessing as true.
                if ("4".equals(taskInfo.getString("tasktypeid.qualityjudge"))) {
                    TaskCommonService.getInstance().getDetailPageParameter(formView, taskId, ifProcessing);
                } else {
                    TaskCommonService.getInstance().getApproveDetailPageParameter(formView, taskId, ifProcessing);
                }
            }
        });

        // Registering the label is what makes click() receive its events.
        addClickListeners(new String[]{LBL_MORE});
    }

    /**
     * Filters by the current user's person id; the sscid condition is added only when sscId is
     * nonzero, so with sscId 0 the user's tasks from every sscid are listed.
     */
    private QFilter getListQFilter() {
        long userId = RequestContext.getOrCreate().getCurrUserId();
        long sscId = getSscId();
        QFilter qFilter = new QFilter("personid", "=", userId);
        if (sscId != 0) {
            qFilter.and(new QFilter("sscid", "=", sscId));
        }
        return qFilter;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        // Only a Label whose key is lblmore reacts; other click sources fall through without
        // action.
        if (source instanceof Label) {
            Label label = (Label) source;
            String key = label.getKey();
            if (LBL_MORE.equals(key)) {
                long sscId = getSscId();
                ListShowParameter showParameter = TaskCommonService.getInstance().getShowParameterTaskpool(sscId, true, "2", null);
                this.getView().showForm(showParameter);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Any other operation key is left to the parent class.
        if ("ask".equals(key)) {
            askTaskOp();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // The action id is compared case-insensitively, and the return data is cast unchecked to a
        // map of message buffers; other callbacks are ignored here.
        if (ACTION_ASKTASK.equalsIgnoreCase(actionId)) {
            askTaskCallBack((Map<String, StringBuffer>) returnData);
        }
    }

    private void askTaskOp() {

        FormShowParameter showParameter = new FormShowParameter();
        long sscId = getSscId();
        // Without an sscid the ask form is never opened, and the user only gets an OK message.
        if (sscId == 0) {
            this.getView().showConfirm(ResManager.loadKDString(
                    "\u65e0\u5171\u4eab\u4e2d\u5fc3\u4e0d\u80fd\u83b7\u53d6\u4efb\u52a1\u3002", "WbTodoTaskPlugin_1", "ssc-hstc-formplugin"),
                    MessageBoxOptions.OK);
            return;
        }

        showParameter.setFormId("task_taskask");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback tagged ACTION_ASKTASK is what routes the modal form's return data to
        // askTaskCallBack.
        showParameter.setCustomParam("sscid.id", String.valueOf(sscId));
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ASKTASK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void askTaskCallBack(Map<String, StringBuffer> dataMap) {
        // Keys are tried in the order success, parent, local, and only the first match is shown
        // for 3000 ms; a map with none of them gives an error notice and logs the map.
        if (dataMap != null) {
            if (dataMap.containsKey("success")) {
                StringBuffer message = dataMap.get("success");
                this.getView().showSuccessNotification(message.toString(), 3000);
            } else if (dataMap.containsKey("parent")) {
                StringBuffer message = dataMap.get("parent");
                this.getView().showTipNotification(message.toString(), 3000);
            } else if (dataMap.containsKey("local")) {
                StringBuffer message = dataMap.get("local");
                this.getView().showTipNotification(message.toString(), 3000);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "\u83b7\u53d6\u4efb\u52a1\u5931\u8d25\u3002", "WbTodoTaskPlugin_4", "ssc-hstc-formplugin"));
                LOGGER.info("dataMap:{}", dataMap);
            }
            // One application log entry against task_task is written for every non-null map,
            // whatever its outcome.
            AppLogInfo logInfo = LogBuildUtil.buildLogInfo(getView(), ResManager.loadKDString(
                    "\u83b7\u53d6\u4efb\u52a1\u64cd\u4f5c\u3002", "WbTodoTaskPlugin_2", "ssc-hstc-formplugin"), null, "task_task",
                    ResManager.loadKDString("\u83b7\u53d6\u4efb\u52a1", "WbTodoTaskPlugin_3", "ssc-hstc-formplugin"));
            LogServiceHelper.addLog(logInfo);
        }
        // The view is refreshed in every case, including a null map, which shows no message and
        // writes no log.
        this.getView().updateView();
    }
}
