/*
 * Runs the four electronic-signing actions on HR service tasks (begin signing, stop signing,
 * company seal and archive) from either a task list or a task detail page, with a null formPlugin
 * marking the detail case. Each action loads the selected tasks and rejects the batch if any task
 * is paused in processing or already finished. It then runs the shared pre-handling validation,
 * caches a bill-id-to-task-id map in the page cache, and asks the hlcm service's preValidateWindow
 * for a showType that decides whether to notify, complete the tasks, open a form or ask for
 * confirmation. Forms and confirms opened here return through closedCallBack and confirmCallBack,
 * which read the cached keys, call the service's callBack method and then mark the matching tasks
 * handled. The page cache entries written before a prompt must still be present when its callback
 * runs.
 */
package kd.ssc.hstc.formplugin.web.contract.electric;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageCallBackType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.sdk.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.contract.common.ContractService;
import kd.ssc.hstc.formplugin.web.contract.papersign.PaperSignKDString;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

/**
 * 电子签与审签系列的公用方法
 */
public class ElectricSignService {

    private final static Log LOG = LogFactory.getLog(ElectricSignService.class);
    /**
     * 开始电子签，租户固定，写死开始电子签环节id
     */
    private static final long BEGIN_ELEC_ACTIVITYID = 1374063287922229248L;
    /**
     * 公司盖章，租户固定，写死公司盖章环节id
     */
    private static final long CSIGN_ACTIVITYID = 1374065204115177472L;
    /**
     * 电子归档，租户固定，写死电子归档环节id
     */
    private static final long CHECK_ACTIVITYID = 1374067984175368192L;


    /**
     * Holder idiom: the JVM initialises this class, and so creates the single instance, only on
     * the first getInstance call, and class initialisation guarantees that creation happens once
     * even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final ElectricSignService INSTANCE = new ElectricSignService();
    }

    /**
     * Returns the same shared instance every time; the class has only static fields, so no
     * per-call state is kept on it.
     */
    public static ElectricSignService getInstance() {
        return InstanceHolder.INSTANCE;
    }



    /** 通过单据表单的标识，取出对应的环节ID
     * @param sourceListFormId
     * @return
     */
    public Long getActivityId(String sourceListFormId) {
        // Looks up the activity whose business object id equals the form id, loading only the id
        // field because only the primary key is returned.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("hrcs_activity", "id",
                new QFilter[]{new QFilter("bizobj.id", "=", sourceListFormId)});
        Long activityId = 0L;
        if (dynamicObject == null) {

            // With no matching activity row, the three known form ids fall back to fixed ids. For
            // example "hlcm_electricsign_csign" yields CSIGN_ACTIVITYID, while any other form id
            // leaves the result at 0.
            switch (sourceListFormId) {
                case "hlcm_electricsign_begin":
                    activityId = BEGIN_ELEC_ACTIVITYID;
                    break;
                case "hlcm_electricsign_csign":
                    activityId = CSIGN_ACTIVITYID;
                    break;
                case "hlcm_electricsign_check":
                    activityId = CHECK_ACTIVITYID;
                    break;
                default:
                    break;
            }
        } else {
            // A found row's primary key wins over the fixed ids, even for the three known form
            // ids.
            activityId = (Long) dynamicObject.getPkValue();
        }

        return activityId;
    }

    /**
     * 详情页入口
     *
     * @param formPlugin
     * @param view
     * @param operateKey        操作按钮的标识
     * @param activityListFormId 业务对象标识，例：hlcm_electricsign_check
     */
    public void electricSignOpOfDetail(IFormPlugin formPlugin, IFormView view, String operateKey, String activityListFormId) {
        // Stops when the permission check for this operation key on the given business object
        // fails.
        if (!ContractService.getInstance().checkPer(view, activityListFormId, operateKey, true)) {
            return;
        }

        // The detail page carries its one task id in the custom parameter "taskid"; without it
        // there is nothing to act on.
        Long taskId = TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        if (taskId == null) {
            return;
        }

        // Wraps the single id in a set so the detail page reuses the same batch methods as the
        // list; stopSign's one-task limit is therefore always met from here.
        Set<Long> idSet = new HashSet<>();
        idSet.add(taskId);

        // Operation keys other than these four are ignored.
        if ("act_beginsign".equals(operateKey)) {
            beginSign(formPlugin, view, idSet);

        } else if ("act_stopsign".equals(operateKey)) {
            stopSign(formPlugin, view, activityListFormId, idSet);

        } else if ("act_companysign".equals(operateKey)) {
            companySign(formPlugin, view, idSet);

        } else if ("act_archive".equals(operateKey)) {
            archive(formPlugin, view, idSet);

        }
    }

    /** 列表入口
     * @param formPlugin
     * @param view
     * @param evt
     * @param activityListFormId  业务对象标识，例：hlcm_electricsign_check
     */
    public void electricSignOpOfList(IFormPlugin formPlugin, IFormView view, ItemClickEvent evt, String activityListFormId) {
        String itemKey = evt.getItemKey();
        // Only toolbar items whose keys start with act_ are handled; other clicks pass through
        // untouched.
        if (!itemKey.startsWith("act_")) {
            return;
        }

        // The view is cast to ListView, so this entry is meant for list pages. An empty selection
        // gets a tip and nothing else.
        ListSelectedRowCollection coll = ((ListView) view).getSelectedRows();
        if (coll == null || coll.isEmpty()) {
            view.showTipNotification(PaperSignKDString.emptyData());
            return;
        }

        // Selected primary keys are the task ids, cast to Long; collecting into a set drops
        // duplicates.
        Set<Long> idSet = coll.stream().map( row -> (Long) row.getPrimaryKeyValue() ).collect(Collectors.toSet());

        if ("act_beginsign".equals(itemKey)) {
            beginSign(formPlugin, view, idSet);

        } else if ("act_stopsign".equals(itemKey)) {
            stopSign(formPlugin, view, activityListFormId, idSet);

        } else if ("act_companysign".equals(itemKey)) {
            companySign(formPlugin, view, idSet);

        } else if ("act_archive".equals(itemKey)) {
            archive(formPlugin, view, idSet);

        }
    }

    /** 在开始操作，停止签，公司盖章，通过版本归档前 调的校验
     * @param formPlugin
     * @param view
     * @param idSet 待办任务的id
     * @return
     */
    private boolean validateBeforeHandling(IFormPlugin formPlugin, IFormView view, Set<Long> idSet, boolean isPass) {
        // Builds the parameters TaskHandleService expects. The result type is PROCESSED for begin,
        // seal and archive and TERMINATED for stop, and isFromList is true exactly when a plugin
        // instance was passed.
        Map<String, Object> paramsMap = new HashMap<>();
        String type = isPass ? OperationResultType.PROCESSED.getValue() : OperationResultType.TERMINATED.getValue();
        boolean isFromList = formPlugin == null ? Boolean.FALSE : Boolean.TRUE;
        paramsMap.putIfAbsent("operationResultType", type);
        paramsMap.putIfAbsent("isFromList", isFromList);
        // The service returns error messages keyed by task id; any non-empty map blocks the whole
        // batch.
        Map<Long, List<String>> errorTipsMap = TaskHandleService.getInstance().validateBeforeHandling(view, new ArrayList<>(idSet),paramsMap);
        if(errorTipsMap != null && !errorTipsMap.isEmpty()){
            // Messages are shown per task, joined with line separators, as one error notification
            // for each task whose joined text is not empty.
            for (Long taskId : idSet) {
                List<String> result = errorTipsMap.get(taskId);
                // A task without messages is skipped (String.join would throw on its null list).
                if (result == null) {
                    continue;
                }
                String errorMsg = String.join(System.lineSeparator(), result);
                if(ObjectUtils.isNotEmpty(errorMsg)){
                    view.showErrorNotification(errorMsg);

                }
            }

            // The result is false even when none of the listed task ids had a message, because
            // only the map's emptiness is tested.
            return false;
        }

        return true;
    }

    /**
     * 开始操作
     * @param formPlugin
     * @param view
     * @param idSet 在代办列表中的id
     */
    public void beginSign(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        // Ids from the historical-task list (bill form hstc_electricbegin_qhl) go straight to the
        // history lookup without touching the current task table.
        if (view instanceof ListView) {
            String formId = ((ListView) view).getBillFormId();
            // 来源于历史任务
            if (StringUtils.equals(formId,"hstc_electricbegin_qhl")){
                beginSignHis(formPlugin, view, idSet);
                return;
            }

        }

        // Ids missing from the current task table are retried against history only when none is
        // found. If even one task is found, only the found tasks feed the bill list, though
        // validation and callHlcm still get the full idSet.
        DynamicObject[] taskArr = getTask(idSet);
        if (taskArr == null || taskArr.length == 0) {
            // 当前任务中查不到，需要查询历史任务
            beginSignHis(formPlugin, view, idSet);
            return;
        } else {
            // 启动流程需要读取单据的id
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);


            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                // One paused task in progress stops the whole batch before anything is validated,
                // cached or sent.
                if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)) {
                    // 任务池但不是待处理状态
                    view.showTipNotification(PaperSignKDString.process());
                    return;
                }

                // A finished state counts only together with the COMPLETE pool, so a processed
                // task in another pool passes this check.
                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state)
                        || TaskStateEnum.TERMINATED.getValue().equals(state);

                // A completed task that is already processed or terminated also blocks the whole
                // batch.
                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished) {
                    // 处理人任务但不是处理中或退回状态
                    view.showTipNotification(PaperSignKDString.process());
                    return;
                }


                // The bill id is kept twice: as a Long for the service call, and as a String key
                // mapping back to the task id, because the map is later stored as JSON whose
                // object keys are strings. Two tasks on the same bill add the bill twice to the
                // list but leave only the later task in the map.
                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }
            // Validation runs only after every task passed the state checks, and before anything
            // is cached or sent.
            if (!validateBeforeHandling(formPlugin, view, idSet, true)) {
                return;
            }

            // The bill-to-task map must be cached before callHlcm, since its branches and the
            // later callbacks recover task ids from it through getTaskIdList.
            setCachePage(view, activityListIdRefTaskId);

            // idSet is passed so that an immediate success or failure reply can complete or
            // terminate these tasks directly.
            callHlcm(view, "beginsign", "hlcm_electric_beginlist", activityListIdList, formPlugin, idSet);

        }
    }

    /**
     * 开始操作-查询任务历史
     * @param formPlugin
     * @param view
     * @param idSet
     */
    public void beginSignHis(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        // History rows get no pool or state checks and no pre-handling validation.
        DynamicObject[] taskArr = getTaskHistory(idSet);
        if (taskArr == null || taskArr.length == 0) {
            view.showTipNotification(PaperSignKDString.taskHisNotfound());
            return;
        } else {
            // 启动流程需要读取单据的id
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);

            for (DynamicObject task : taskArr) {

                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }

            setCachePage(view, activityListIdRefTaskId);
            // A null idSet means an immediate success or failure reply completes no task here;
            // only the paths through dealWithCallBack use the cached map to find tasks.
            callHlcm(view, "beginsign", "hlcm_electric_beginlist", activityListIdList, formPlugin, null);

        }
    }


    /**
     * Loads the fields the actions read: pool type and state for the checks, billlongid for the
     * bill link, and id for the map value.
     */
    private DynamicObject[] getTask(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return TaskService.getInstance().queryTask("id,pooltype,state,billlongid,billtype", new QFilter[]{idFilter});
    }

    /**
     * Same field list as getTask, but read from the task history for tasks that have already left
     * the current table.
     */
    private DynamicObject[] getTaskHistory(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return TaskService.getInstance().queryTaskHistory("id,pooltype,state,billlongid,billtype", new QFilter[]{idFilter});
    }

    /**
     * 停止签
     * @param formPlugin
     * @param view
     * @param activityListFormId
     * @param idSet
     */
    public void stopSign(IFormPlugin formPlugin, IFormView view, String activityListFormId, Set<Long> idSet) {
        // An empty selection and a missing task both give the same stop tip.
        if (idSet == null || idSet.isEmpty()) {
            view.showTipNotification(PaperSignKDString.processForStop());
            return;
        }

        // Stopping works on exactly one task, so a larger selection is rejected before any lookup.
        if (idSet.size() > 1) {
            view.showErrorNotification(PaperSignKDString.oneSize());
            return;
        }

        DynamicObject[] taskArr = getTask(idSet);
        if (taskArr == null || taskArr.length == 0) {
            view.showTipNotification(PaperSignKDString.processForStop());
            return;
        } else {
            // 启动流程需要读取单据的id
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);

            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)) {
                    // 任务池但不是待处理状态
                    view.showTipNotification(PaperSignKDString.processForStop());
                    return;
                }

                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state)
                        || TaskStateEnum.TERMINATED.getValue().equals(state);

                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished) {
                    // 处理人任务但不是处理中或退回状态
                    view.showTipNotification(PaperSignKDString.processForStop());
                    return;
                }

                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }

            // Passes false so validation checks the task against a TERMINATED result rather than
            // PROCESSED.
            if (!validateBeforeHandling(formPlugin, view, idSet, false)) {
                return;
            }

            setCachePage(view, activityListIdRefTaskId);

            // Stop goes through its own service call, which has no immediate-completion branch;
            // the task is ended later in closedCallBack under the action id terminate.
            callHlcmOfStop(view, activityListFormId, activityListIdList, formPlugin);
        }
    }

    /**
     * 公司盖章
     * @param formPlugin
     * @param view
     * @param idSet
     */
    public void companySign(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            view.showTipNotification(PaperSignKDString.processOfCheck());
            return;
        }

        DynamicObject[] taskArr = getTask(idSet);
        // Unlike beginSign, tasks missing from the current table end the action without a message
        // or a history lookup.
        if (taskArr == null || taskArr.length == 0) {
            return;
        } else {
            // 启动流程需要读取单据的id
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);

            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)) {
                    // 任务池但不是待处理状态
                    view.showTipNotification(PaperSignKDString.processOfCheck());
                    return;
                }

                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state)
                        || TaskStateEnum.TERMINATED.getValue().equals(state);

                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished) {
                    // 处理人任务但不是处理中或退回状态
                    view.showTipNotification(PaperSignKDString.processOfCheck());
                    return;
                }

                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }

            if (!validateBeforeHandling(formPlugin, view, idSet, true)) {
                return;
            }

            setCachePage(view, activityListIdRefTaskId);

            // Company seal uses operate key companysign against bill form hlcm_electric_csignlist;
            // the same key later identifies its form and confirm callbacks.
            callHlcm(view, "companysign", "hlcm_electric_csignlist", activityListIdList, formPlugin, idSet);
        }
    }

    /**
     * 电子归档
     * @param formPlugin
     * @param view
     * @param idSet
     */
    public void archive(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            view.showTipNotification(PaperSignKDString.activityOfProcess());
            return;
        }

        DynamicObject[] taskArr = getTask(idSet);
        if (taskArr == null || taskArr.length == 0) {
            // As in companySign, finding no tasks means a silent return.
            return;
        } else {
            // 启动流程需要读取单据的id
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)) {
                    // 任务池但不是待处理状态
                    view.showTipNotification(PaperSignKDString.activityOfProcess());
                    return;
                }

                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state)
                        || TaskStateEnum.TERMINATED.getValue().equals(state);

                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished) {
                    // 处理人任务但不是处理中或退回状态
                    view.showTipNotification(PaperSignKDString.activityOfProcess());
                    return;
                }

                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }

            if (!validateBeforeHandling(formPlugin, view, idSet, true)) {
                return;
            }

            setCachePage(view, activityListIdRefTaskId);

            // Archive uses operate key archive against bill form hlcm_electric_checklist, and that
            // key is what the callbacks match.
            callHlcm(view, "archive", "hlcm_electric_checklist", activityListIdList, formPlugin, idSet);
        }
    }


    /** 停止签专用，流程需求跟其它不一致
     * @param view
     * @param activityListFormId
     * @param activityListIdList
     * @param formPlugin
     */
    private void callHlcmOfStop(IFormView view, String activityListFormId, List<Long> activityListIdList, IFormPlugin formPlugin) {
        LOG.info("ElectricSignService_callHlcmOfStop, billFormId={}, size={}", activityListFormId, activityListIdList.size());
        // The request to preValidateWindow carries operate key terminate, the caller's bill form
        // and the bill ids; sourcesscdetail is added only for the detail page, where no plugin is
        // passed.
        Map<String, Object> validateInfo = Maps.newHashMapWithExpectedSize(3);
        validateInfo.put("operateKey", "terminate");
        validateInfo.put("billFormId", activityListFormId);
        validateInfo.put("selectedKeys", activityListIdList);
        if (formPlugin == null) {
            validateInfo.put("sourcesscdetail", true);
        }
        Map<String, Object> result = callHlcm("preValidateWindow", validateInfo);
        // A null or empty reply ends the action with no message.
        if (result == null || result.isEmpty()) {
            return;
        }
        String showType = (String) result.get("showType");
        String msg = (String) result.get("msg");
        LOG.info("ElectricSignService_callHlcmOfStop, showType={}, msg={}, size={}", showType, msg, activityListIdList.size());

        if (StringUtils.isNotEmpty(showType)) {
            // Stop handles only three show types: 11 gives a tip, 12 an error, and 20 opens the
            // form the service built. Any other value does nothing.
            if ("11".equals(showType)) {
                view.showTipNotification(msg);

            } else if ("12".equals(showType)) {
                view.showErrorNotification(msg);

            } else if ("20".equals(showType)) {
                FormShowParameter formShowParameter = (FormShowParameter) result.get("showParameter");
                if (formShowParameter != null) {
                    // showway is set to hstc on the opened form, and the close callback uses
                    // action id terminate so closedCallBack can finish the stop.
                    formShowParameter.setCustomParam("showway", "hstc");
                    CloseCallBack closeCallBack = getCloseCallBack(formPlugin, "terminate");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    view.showForm(formShowParameter);
                }
            }
        }
    }

    /** 公共调用接口 preValidateWindow
     * @param view
     * @param operateKey
     * @param billFormId
     * @param activityListIdList
     * @param formPlugin
     * @param idSet
     */
    private void callHlcm(IFormView view, String operateKey, String billFormId, List<Long> activityListIdList, IFormPlugin formPlugin, Set<Long> idSet) {
        LOG.info("ElectricSignService_callhlcm, operateKey={}, billFormId={}, size={}", operateKey, billFormId, activityListIdList.size());

        // Same request shape as in callHlcmOfStop, except that the operate key and bill form come
        // from the caller.
        Map<String, Object> validateInfo = Maps.newHashMapWithExpectedSize(3);
        validateInfo.put("operateKey", operateKey);
        validateInfo.put("billFormId", billFormId);
        validateInfo.put("selectedKeys", activityListIdList);
        if (formPlugin == null) {
            validateInfo.put("sourcesscdetail", true);
        }
        Map<String, Object> preResult = callHlcm("preValidateWindow", validateInfo);
        if (preResult == null || preResult.isEmpty()) {
            return;
        }
        LOG.info("ElectricSignService_callhlcm, size={}", preResult.size());
        String showType = (String) preResult.get("showType");
        String msg = (String) preResult.get("msg");
        LOG.info("ElectricSignService_callhlcm, showType={}, msg={}", showType, msg);
        if (StringUtils.isNotEmpty(showType)) {
            // On 10 the operation succeeded at once. The given tasks are completed as processed,
            // then the detail task or the list is refreshed.
            if ("10".equals(showType)) {
                view.showSuccessNotification(msg);
                if (idSet != null) {
                    dealWithHandling(view, formPlugin, new ArrayList<>(idSet), true);
                }

                if (formPlugin == null) {
                    TaskCommonService.getInstance().refreshDetailTask(view, true);
                } else {
                    TaskCommonService.getInstance().refreshTaskTreeAndList(view);
                }

            } else if ("11".equals(showType)) {
                // On 11 only a tip is shown, and the tasks stay as they are.
                view.showTipNotification(msg);

            } else if ("12".equals(showType)) {
                // On 12 the given tasks are completed as terminated, and only a list view is
                // refreshed.
                view.showErrorNotification(msg);
                if (idSet != null){
                    dealWithHandling(view, formPlugin, new ArrayList<>(idSet), false);
                }

                if (formPlugin != null){
                    TaskCommonService.getInstance().refreshTaskTreeAndList(view);
                }

            } else if ("13".equals(showType)) {
                // On 13 no prompt is needed, so the service's callBack is called right away with
                // the keys that passed its pre-validation.
                Map<String, Object> callBackParamMap = Maps.newHashMapWithExpectedSize(4);
                callBackParamMap.put("billFormId", billFormId);
                callBackParamMap.put("operateKey", operateKey);
                callBackParamMap.put("selectedKeys", activityListIdList);
                callBackParamMap.put("passValidateKeys", preResult.get("passValidateKeys"));

                /* 需要取出选中的待办id */
                List<Long> taskIdList = getTaskIdList(view, null);

                dealWithCallBack(view, callBackParamMap, operateKey, formPlugin, taskIdList);

            } else if ("20".equals(showType)) {
                // Show types 20 and 30 need a second user step, so the selected bill ids and the
                // passed keys are cached for closedCallBack or confirmCallBack to read back.
                setCachePage(view, preResult, activityListIdList);
                FormShowParameter formShowParameter = (FormShowParameter) preResult.get("showParameter");
                if (formShowParameter != null) {
                    formShowParameter.setCustomParam("showway", "hstc");
                    // The operate key becomes the close action id, which closedCallBack matches
                    // against beginsign, companysign and archive.
                    CloseCallBack closeCallBack = getCloseCallBack(formPlugin, operateKey);
                    formShowParameter.setCloseCallBack(closeCallBack);
                    view.showForm(formShowParameter);
                }

            } else if ("30".equals(showType)) {
                setCachePage(view, preResult, activityListIdList);
                // On 30 the user is asked to confirm; the operate key becomes the callback id that
                // confirmCallBack checks.
                ConfirmCallBackListener confirmCallBackListener = getConfirmCallBackListener(formPlugin, operateKey);
                view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }


    /**
     * Calls the named method of the hlcm IHLCMShowFormService through HRServiceHelper and treats
     * the reply as a map read by keys such as showType, msg, showParameter and passValidateKeys.
     */
    private Map<String, Object> callHlcm(String methodName, Map<String, Object> paramMap) {
        LOG.info("callHlcm, methodName={}", methodName);
        return (Map<String, Object>) HRServiceHelper
                .invokeHRHlcmService("IHLCMShowFormService", methodName,
                        new Object[]{paramMap});
    }

    /** 跟进 preValidateWindow 回调 callBack
     * @param view
     * @param callBackParamMap
     * @param actionId
     * @param formPlugin
     * @param taskIdList
     */
    private void dealWithCallBack(IFormView view, Map<String, Object> callBackParamMap, String actionId, IFormPlugin formPlugin, List<Long> taskIdList) {
        if (formPlugin == null) {
            // Marks a detail-page origin the same way as the pre-validation request does.
            callBackParamMap.put("sourcesscdetail", true);
        }
        Map<String, Object> callBackResult = callHlcm("callBack", callBackParamMap);
        if (callBackResult == null || callBackResult.isEmpty()) {
            return;
        }
        LOG.info("ElectricSignService_dealWithCallBack, size={}", callBackResult.size());
        String showType = (String) callBackResult.get("showType");
        String msg = (String) callBackResult.get("msg");
        LOG.info("ElectricSignService_dealWithCallBack, showType={}, msg={}", showType, msg);

        if (StringUtils.isNotEmpty(showType)) {
            // Same show-type handling as in callHlcm, but tasks are completed from taskIdList,
            // which the caller built from the cached bill-to-task map.
            if ("10".equals(showType)) {
                view.showSuccessNotification(msg);

                dealWithHandling(view, formPlugin, taskIdList, true);

                if (formPlugin == null) {
                    TaskCommonService.getInstance().refreshDetailTask(view, true);
                } else {
                    TaskCommonService.getInstance().refreshTaskTreeAndList(view);
                }


            } else if ("11".equals(showType)) {
                view.showTipNotification(msg);

            } else if ("12".equals(showType)) {
                // Unlike callHlcm's 12 branch, no view is refreshed here.
                view.showErrorNotification(msg);
                dealWithHandling(view, formPlugin, taskIdList, false);

            } else if ("20".equals(showType)) {
                FormShowParameter formShowParameter = (FormShowParameter) callBackResult.get("showParameter");
                if (formShowParameter != null) {
                    formShowParameter.setCustomParam("showway", "hstc");
                    // Nested prompts get the action id with callback appended, e.g. beginsign
                    // becomes beginsigncallback. closedCallBack and confirmCallBack in this class
                    // match only the plain ids and do nothing for these.
                    CloseCallBack closeCallBack = getCloseCallBack(formPlugin, actionId + "callback");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    view.showForm(formShowParameter);
                }

            } else if ("30".equals(showType)) {
                ConfirmCallBackListener confirmCallBackListener = getConfirmCallBackListener(formPlugin, actionId + "callback");
                view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    /** 完成待办步骤
     * @param view
     * @param formPlugin
     * @param taskIdList
     * @param isPass
     */
    private void dealWithHandling(IFormView view, IFormPlugin formPlugin, List<Long> taskIdList, boolean isPass) {
        // An empty list does nothing, so when getTaskIdList finds no cache, no task is completed.
        if (!taskIdList.isEmpty()){
            Map<String, Object> paramsMap = new HashMap<>();
            String value;
            if(isPass) {
                value = OperationResultType.PROCESSED.getValue();
            } else {
                value = OperationResultType.TERMINATED.getValue();
            }
            paramsMap.put("operationResultType", value);
            if (formPlugin == null){
                // The detail page works on one task, so only the first id goes to the single-task
                // overload and any further ids are not passed.
                paramsMap.put("isFromList", false);
                // taskIdList仅有一个任务id
                TaskHandleService.getInstance().doSomethingsAfterHandled(view, taskIdList.get(0), paramsMap);

            } else {

                // A list page hands over the whole list at once.
                paramsMap.put("isFromList", true);
                TaskHandleService.getInstance().doSomethingsAfterHandled(view, taskIdList, paramsMap);
            }
        }

    }

    /** preValidateWindow 跟进 ClosedCallBack 回调 callBack
     * @param closedCallBackEvent
     * @param view
     * @param activityListFormId
     * @param formPlugin
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent, IFormView view, String activityListFormId, IFormPlugin formPlugin) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A form closed without return data does nothing here.
        if (null == returnData) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        // terminate comes from the stop form. Closing it with data shows stop success, ends every
        // cached task as terminated and refreshes the page.
        if ("terminate".equals(actionId)) {
            view.showSuccessNotification(PaperSignKDString.stopSignSuccess());
            List<Long> taskIdList = getTaskIdList(view, null);
            dealWithHandling(view, formPlugin, taskIdList, false);

            if (formPlugin == null) {
                TaskCommonService.getInstance().refreshDetailTask(view, true);
            } else {
                TaskCommonService.getInstance().refreshTaskTreeAndList(view);
            }
            return;

        } else if ("beginsign".equals(actionId)
                || "companysign".equals(actionId)
                || "archive".equals(actionId)) {
            /* 取出选定待办的selectedKeys */
            List<Long> activityListIdList = getPageByKey(view, "cache_selectedKeys");
            // If either cached list is missing, the method returns here and leaves both cache
            // entries in place.
            if (activityListIdList.isEmpty()) {
                return;
            }
            /* 取出预校验通过的selectedKeys */
            List<Long> passValidateKeys = getPageByKey(view, "cache_passValidateKeys");
            if (passValidateKeys.isEmpty()){
                return;
            }

            Map<String, Object> executeInfo = Maps.newHashMapWithExpectedSize(4);
            executeInfo.put("billFormId", activityListFormId);
            executeInfo.put("operateKey", actionId);
            executeInfo.put("passValidateKeys", passValidateKeys);
            executeInfo.put("selectedKeys", activityListIdList);

            /* 需要取出选中的待办id */
            List<Long> taskIdList = getTaskIdList(view, passValidateKeys);

            dealWithCallBack(view, executeInfo, actionId, formPlugin, taskIdList);

            // Both entries are cleared after the call, so a later prompt starts from the values
            // its own action caches.
            view.getPageCache().remove("cache_passValidateKeys");
            view.getPageCache().remove("cache_selectedKeys");
        }
    }

    /** 跟进 preValidateWindow 回调 confirmCallBack
     * @param messageBoxClosedEvent
     * @param view
     * @param activityListFormId
     * @param formPlugin
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent, IFormView view, String activityListFormId, IFormPlugin formPlugin) {

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("beginsign".equals(callBackId)
                || "companysign".equals(callBackId)
                || "archive".equals(callBackId)) {
            MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
            // Only the Yes result continues; any other answer skips the service call.
            if (MessageBoxResult.Yes == messageBoxResult) {
                /* 取出预校验通过的selectedKeys */
                List<Long> passValidateKeys = getPageByKey(view, "cache_passValidateKeys");
                if (passValidateKeys.isEmpty()){
                    return;
                }

                /* 取出选定待办的selectedKeys */
                List<Long> activityListIdList = getPageByKey(view, "cache_selectedKeys");
                if (activityListIdList.isEmpty()) {
                    return;
                }

                /* 需要取出选中的待办id */
                List<Long> taskIdList = getTaskIdList(view, passValidateKeys);

                Map<String, Object> executeInfo = Maps.newHashMapWithExpectedSize(4);
                executeInfo.put("operateKey", callBackId);
                executeInfo.put("billFormId", activityListFormId);
                executeInfo.put("selectedKeys", activityListIdList);
                executeInfo.put("passValidateKeys", passValidateKeys);

                dealWithCallBack(view, executeInfo, callBackId, formPlugin, taskIdList);
            }
            // The cached keys are removed for every answer once one of the three callback ids
            // arrives; other callback ids leave the cache untouched.
            view.getPageCache().remove("cache_passValidateKeys");
            view.getPageCache().remove("cache_selectedKeys");
        }
    }

    /** 使用缓存保存页面状态
     * @param view
     * @param preResult
     * @param activityListIdList
     */
    private void setCachePage(IFormView view, Map<String, Object> preResult, List<Long> activityListIdList) {
        // passValidateKeys is written only when the reply contains it; otherwise that cache entry
        // is not touched.
        List<Long> passValidateKeys = (List<Long>) preResult.get("passValidateKeys");
        if (passValidateKeys != null) {
            String passValidateKeyStr = SerializationUtils.toJsonString(passValidateKeys);
            view.getPageCache().put("cache_passValidateKeys", passValidateKeyStr);
        }

        // Values are stored as JSON text because the page cache holds strings; getPageByKey parses
        // them back.
        String billIdListStr = SerializationUtils.toJsonString(activityListIdList);
        view.getPageCache().put("cache_selectedKeys", billIdListStr);
    }

    /** 使用缓存保存页面状态
     * @param view
     * @param activityListIdRefTaskId
     */
    private void setCachePage(IFormView view, Map<String, Long> activityListIdRefTaskId) {
        // Overwrites cache_activityreftask with the bill-id-to-task-id map as JSON, so each new
        // action replaces the previous batch's map.
        String billIdListStr = SerializationUtils.toJsonString(activityListIdRefTaskId);
        view.getPageCache().put("cache_activityreftask", billIdListStr);
    }


    /**
     * @param view
     * @param passValidateKeys 有些操作会获取经过校验后的单据id
     * @return
     */
    private List<Long> getTaskIdList(IFormView view, List<Long> passValidateKeys) {
        // Rebuilds task ids from the bill-to-task map cached by the two-argument setCachePage;
        // with no cache the result is empty.
        List<Long> taskIdList = new ArrayList();
        String cache = view.getPageCache().get("cache_activityreftask");
        if (StringUtils.isEmpty(cache)) {
            return taskIdList;
        }

        Map<String, Long> activityListIdRefTaskId = SerializationUtils.fromJsonString(cache, Map.class);
        if (activityListIdRefTaskId == null || activityListIdRefTaskId.isEmpty()) {
            return taskIdList;
        }


        Set<Map.Entry<String, Long>> entries = activityListIdRefTaskId.entrySet();
        Iterator<Map.Entry<String, Long>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            // A null filter takes every cached task. Otherwise the string key is parsed back to a
            // bill id and kept only if it passed validation: map {"101":5,"102":6} with keys [102]
            // gives [6], and with null gives both in map order.
            if(passValidateKeys  == null){
                taskIdList.add(next.getValue());
                continue;
            }
            Long actListId = Long.parseLong(next.getKey());
            if (passValidateKeys.contains(actListId)) {
                taskIdList.add(next.getValue());
            }
        }
        LOG.info("ElectricSignService_getTaskIdList, taskIdList={}", taskIdList.size());

        return taskIdList;
    }

    /** 获取缓存参数
     * @param view
     * @param cacheKey
     * @return
     */
    private List<Long> getPageByKey(IFormView view, String cacheKey){
        // Reads a JSON list written by setCachePage. A missing entry or a null or empty parsed
        // list yields a new empty list, so callers test isEmpty without null checks.
        String cacheStr = view.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheStr)) {
            return new ArrayList<>();
        }
        List<Long> list = SerializationUtils.fromJsonString(cacheStr, List.class);
        if (list == null || list.isEmpty()) {
            return  new ArrayList<>();
        }

        return list;
    }

    /** 封装关闭时回调
     * @param formPlugin
     * @param actionId
     * @return
     */
    private  CloseCallBack getCloseCallBack(IFormPlugin formPlugin, String actionId){
        CloseCallBack closeCallBack ;
        // Without a plugin instance, the callback names the plugin class HRTaskDetailEdit, so the
        // close event is routed to it. The action id is what closedCallBack later reads.
        if (null == formPlugin) {
            closeCallBack = new CloseCallBack("kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", actionId);
        } else {
            closeCallBack = new CloseCallBack(formPlugin, actionId);
        }
        return closeCallBack;
    }

    /** 封装确认时回调
     * @param formPlugin
     * @param operateKey
     * @return
     */
    private ConfirmCallBackListener getConfirmCallBackListener(IFormPlugin formPlugin, String operateKey){
        ConfirmCallBackListener confirmCallBackListener;
        // Likewise for confirms: without a plugin, HRTaskDetailEdit is addressed by class name
        // with the Plugin callback type. operateKey becomes the callback id seen in
        // confirmCallBack.
        if (formPlugin == null) {
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, "kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", MessageCallBackType.Plugin);
        } else {
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, formPlugin);
        }
        return confirmCallBackListener;
    }


}
