/*
 * Carries out four paper-signing actions (begin, stop, complete, archive) on shared-service tasks,
 * started from a task detail view or a task list. Each action loads the chosen tasks and rejects
 * the whole batch if any task is paused in the processing pool or finished in the complete pool.
 * It then runs the task-handling pre-check, caches a bill-id-to-task-id map in the page cache, and
 * asks the remote IHLCMShowFormService for a pre-validation result. The result's showType decides
 * whether to notify, post-process the tasks, open a form or ask for confirmation. The close and
 * confirm handlers later read the cached ids back to finish the remote call, and a null formPlugin
 * marks the detail path throughout.
 */
package kd.ssc.hstc.formplugin.web.contract.papersign;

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
import kd.bos.util.StringUtils;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.sdk.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.contract.common.ContractService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;

public class PaperSignService {

    private static final Log LOG = LogFactory.getLog(PaperSignService.class);

    /**
     * 活动表中找不到对应业务对象时使用的默认活动id：
     * hlcm_papersign_begin / hlcm_papersign_comp / hlcm_papersign_check
     */
    private static final long BEGIN_ACTIVITYID = 1373940938556191744L;
    private static final long COMP_ACTIVITYID = 1373942639405184000L;
    private static final long CHECK_ACTIVITYID = 1373941983432811520L;

    /**
     * Holder idiom: the JVM creates INSTANCE once, lazily, on the first call to getInstance, with
     * no explicit locking.
     */
    private static class InstanceHolder {
        private static final PaperSignService INSTANCE = new PaperSignService();
    }

    public static PaperSignService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Looks up the hrcs_activity row whose bizobj.id equals the given form id and returns its
     * primary key. If no row exists, it falls back to a fixed id for the three known paper-sign
     * forms. For example, "hlcm_papersign_comp" with no row yields COMP_ACTIVITYID, while any
     * other unmatched form id returns 0.
     */
    public Long getActivityId(String sourceListFormId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("hrcs_activity", "id", new QFilter[]{new QFilter("bizobj.id", "=", sourceListFormId)});
        Long activityId = 0L;
        if(dynamicObject == null){
            switch (sourceListFormId){
                case "hlcm_papersign_begin":
                    activityId = BEGIN_ACTIVITYID;
                    break;
                case "hlcm_papersign_comp":
                    activityId = COMP_ACTIVITYID;
                    break;
                case "hlcm_papersign_check":
                    activityId = CHECK_ACTIVITYID;
                    break;
                default:break;
            }
        }else{
            // The cast assumes the activity primary key is stored as a Long; a row found here
            // always wins over the constant fallback.
            activityId = (Long) dynamicObject.getPkValue();
        }
        return activityId;
    }

    /**
     * Entry point for the detail view, which acts on exactly one task. Permission is checked
     * first, and a failed check returns silently. The task id comes from the view's custom
     * parameter "taskid", and a missing id also ends the call without any message.
     */
    public void paperSignOpOfDetail(IFormPlugin formPlugin, IFormView view, String operateKey, String activityListFormId) {
        boolean checkPer = ContractService.getInstance().checkPer(view, activityListFormId, operateKey, true);
        if(!checkPer){
            return;
        }
        // Wrapping the single id in a set lets the detail path share the same action methods as
        // the list path.
        Long taskId = TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        if(taskId == null){
            return;
        }
        Set<Long> idSet = new HashSet<>();
        idSet.add(taskId);
        // Unknown operate keys fall through with no effect.
        if ("act_beginsign".equals(operateKey)) {
            beginSign(formPlugin, view, idSet);
        } else if ("act_stopsign".equals(operateKey)) {
            stopSign(formPlugin, view, activityListFormId, idSet);
        } else if ("act_compsign".equals(operateKey)) {
            comSign(formPlugin, view, idSet);
        } else if ("act_archive".equals(operateKey)) {
            archive(formPlugin, view, idSet);
        }
    }

    /**
     * List entry point: only toolbar items whose key starts with "act_" are handled. The selected
     * rows' primary keys become the task id set.
     */
    public void paperSignOpOfList(IFormPlugin formPlugin, IFormView view, ItemClickEvent evt, String activityListFormId) {
        String itemKey = evt.getItemKey();
        if (!itemKey.startsWith("act_")) {
            return;
        }
        // The view is cast to ListView, so this method must only be called with a list view.
        ListSelectedRowCollection coll = ((ListView) view).getSelectedRows();
        if (coll != null && !coll.isEmpty()) {
            // Collecting to a Set drops duplicate selections before any query runs.
            Set<Long> idSet = coll.stream().map(dd -> (Long) dd.getPrimaryKeyValue()).collect(Collectors.toSet());
            if ("act_beginsign".equals(itemKey)) {
                beginSign(formPlugin, view, idSet);
            } else if ("act_stopsign".equals(itemKey)) {
                stopSign(formPlugin, view, activityListFormId, idSet);
            } else if ("act_compsign".equals(itemKey)) {
                comSign(formPlugin, view, idSet);
            } else if ("act_archive".equals(itemKey)) {
                archive(formPlugin, view, idSet);
            }
        }else {
            // No selection: only a tip is shown and no action method is called.
            view.showTipNotification(PaperSignKDString.emptyData());
        }
    }

    /**
     * Delegates the pre-check to TaskHandleService. isPass picks the PROCESSED result type and
     * false picks TERMINATED. Each message list is shown as one error notification, with its lines
     * joined by the system line separator. Returns true only when the service reports no errors at
     * all.
     */
    private boolean validateBeforeHandling(IFormPlugin formPlugin, IFormView view, Set<Long> idSet, boolean isPass) {
        Map<String, Object> paramsMap = new HashMap<>();
        String type = isPass? OperationResultType.PROCESSED.getValue():OperationResultType.TERMINATED.getValue();
        // A non-null formPlugin is treated as the list path, so isFromList is the inverse of the
        // null check used elsewhere.
        boolean isFromList = formPlugin == null? Boolean.FALSE : Boolean.TRUE;
        paramsMap.putIfAbsent("operationResultType", type);
        paramsMap.putIfAbsent("isFromList", isFromList);
        Map<Long, List<String>> errorTipsMap = TaskHandleService.getInstance().validateBeforeHandling(view, new ArrayList<>(idSet), paramsMap);
        // Any non-empty error map fails the whole batch, even when none of its keys match an id in
        // idSet.
        if(errorTipsMap!=null && !errorTipsMap.isEmpty()){
            for (Long taskId : idSet) {
                List<String> result = errorTipsMap.get(taskId);
                // A task without messages is skipped (String.join would throw on its null list).
                if (result == null) {
                    continue;
                }
                String errorMsg = String.join(System.lineSeparator(), result);
                if (ObjectUtils.isNotEmpty(errorMsg)) {
                    view.showErrorNotification(errorMsg);
                }
            }
            return false;
        }
        return true;
    }


    /**
     * 开始签署流程
     */
    public void beginSign(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        // Loads id, pooltype, state, billlongid and billtype for each task. A null or empty result
        // falls to the else branch and shows the tip.
        DynamicObject[] taskArr = getTask(idSet);
        if (taskArr != null && taskArr.length != 0) {
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                // Checks run in array order and stop at the first blocked task, so one paused task
                // in a processing pool aborts the whole batch before anything is cached.
                if(TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)){
                    view.showTipNotification(PaperSignKDString.process());
                    return;
                }
                // PROCESSED and TERMINATED both count as finished. A finished task blocks the
                // action only when its pool is COMPLETE.
                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state);
                if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished){
                    view.showTipNotification(PaperSignKDString.process());
                    return;
                }
                // The bill id list keeps duplicates, but the map below keys by the bill id string.
                // Two tasks on the same bill leave only the later task id in the map.
                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }
            //verify
            if(!validateBeforeHandling(formPlugin, view, idSet, true)){return;}
            // This map must be cached before callHlcm, because the callback paths read it back
            // through getTaskIdList to find which tasks to post-process.
            setCachePage(view,activityListIdRefTaskId);
            callHlcm(view,"beginsign", "hlcm_paper_beginlist", activityListIdList, formPlugin, idSet);
        }else {
            view.showTipNotification(PaperSignKDString.process());
        }
    }

    /**
     * The filter uses an "in" over idSet, so callers must pass a non-null, non-empty set. Every
     * action method checks this before calling.
     */
    private DynamicObject[] getTask(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return TaskService.getInstance().queryTask("id,pooltype,state,billlongid,billtype", new QFilter[]{idFilter});
    }

    /**
     * 停止签署流程
     */
    public void stopSign(IFormPlugin formPlugin, IFormView view, String activityListFormId, Set<Long> idSet) {
        // Stop accepts exactly one task. An empty set shows the stop tip, and more than one shows
        // the one-size error.
        if(idSet == null || idSet.isEmpty()){
            view.showTipNotification(PaperSignKDString.processForStop());
            return;
        }
        if(idSet.size()>1){
            view.showErrorNotification(PaperSignKDString.oneSize());
            return;
        }
        // The guards in this loop are the same as in beginSign, but each failure shows the
        // stop-specific tip.
        DynamicObject[] taskArr = getTask(idSet);
        if (taskArr != null && taskArr.length != 0) {
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if(TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)){
                    view.showTipNotification(PaperSignKDString.processForStop());
                    return;
                }
                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state);
                if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished){
                    view.showTipNotification(PaperSignKDString.processForStop());
                    return;
                }
                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }
            //verify
            if(!validateBeforeHandling(formPlugin, view, idSet, false)){return;}
            //cache page
            setCachePage(view,activityListIdRefTaskId);
            // Stop uses its own remote flow with the "terminate" key and the caller's form id,
            // rather than callHlcm with a fixed list form.
            callHlcmOfStop(view, activityListFormId, activityListIdList, formPlugin);
        }else {
            view.showTipNotification(PaperSignKDString.processForStop());
        }
    }

    /**
     * 完成签署
     */
    public void comSign(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        // A null or empty id set shows the check tip. A query that finds no tasks returns below
        // with no message, unlike beginSign.
        if (idSet != null && !idSet.isEmpty()){
            DynamicObject[] taskArr = getTask(idSet);
            if(taskArr == null || taskArr.length == 0){ return; }
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if(TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)){
                    view.showTipNotification(PaperSignKDString.processOfCheck());
                    return;
                }
                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state);
                if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished){
                    view.showTipNotification(PaperSignKDString.processOfCheck());
                    return;
                }
                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }
            //verify
            if(!validateBeforeHandling(formPlugin, view, idSet, true)){return;}
            //cache page
            setCachePage(view,activityListIdRefTaskId);
            // The same flow as beginSign, but with the "compsign" key against the complete list
            // form.
            callHlcm(view,"compsign", "hlcm_paper_complist",  activityListIdList, formPlugin, idSet);
        }else {
            view.showTipNotification(PaperSignKDString.processOfCheck());
        }
    }

    public void archive(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        if (idSet != null && !idSet.isEmpty()){
            DynamicObject[] taskArr = getTask(idSet);
            // Like comSign, an empty query result ends silently, while a null or empty id set
            // shows the activity tip.
            if(taskArr == null || taskArr.length == 0){ return; }
            List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskArr.length);
            Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskArr.length);
            for (DynamicObject task : taskArr) {
                String poolType = task.getString("pooltype");
                String state = task.getString("state");
                if(TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)){
                    view.showTipNotification(PaperSignKDString.activityOfProcess());
                    return;
                }
                boolean isFinished = TaskStateEnum.PROCESSED.getValue().equals(state) || TaskStateEnum.TERMINATED.getValue().equals(state);
                if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && isFinished){
                    view.showTipNotification(PaperSignKDString.activityOfProcess());
                    return;
                }
                activityListIdList.add(task.getLong("billlongid"));
                activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
            }
            //verify
            if(!validateBeforeHandling(formPlugin, view, idSet, true)){return;}
            setCachePage(view,activityListIdRefTaskId);
            // Archive runs against the check list form with operate key "archive".
            callHlcm(view,"archive", "hlcm_paper_checklist", activityListIdList, formPlugin, idSet);
        }else {
            view.showTipNotification(PaperSignKDString.activityOfProcess());
        }
    }

    /**
     * Pre-validates the terminate operation remotely and reacts to its showType. Only "11" (tip),
     * "12" (error) and "20" (open form) are handled; other values are logged and ignored. No tasks
     * are post-processed here, because that happens in closedCallBack once the opened form returns
     * data.
     */
    private void callHlcmOfStop(IFormView view, String activityListFormId, List<Long> activityListIdList, IFormPlugin formPlugin) {
        LOG.info("PaperSignService_callHlcmOfStop, billFormId={}, size={}", activityListFormId, activityListIdList.size());
        Map<String,Object> validateInfo = Maps.newHashMapWithExpectedSize(3);
        validateInfo.put("operateKey","terminate");
        validateInfo.put("billFormId",activityListFormId);
        validateInfo.put("selectedKeys", activityListIdList);
        // The sourcesscdetail flag is added only on the detail path, where formPlugin is null.
        if(formPlugin == null){validateInfo.put("sourcesscdetail", true);}
        Map<String, Object> result = callHlcm("preValidateWindow", validateInfo);
        if(result == null || result.isEmpty()){return;}
        String showType = (String)result.get("showType");
        String msg = (String)result.get("msg");
        LOG.info("PaperSignService_callHlcmOfStop, showType={}, msg={}, size={}", showType, msg,activityListIdList.size());
        if(StringUtils.isEmpty(showType)){
            return;
        }
        if("11".equals(showType)){
            view.showTipNotification(msg);
        }else if("12".equals(showType)){
            view.showErrorNotification(msg);
        }else if("20".equals(showType)){
            // When the result carries no show parameter, nothing is opened and no callback is
            // registered.
            FormShowParameter formShowParameter = (FormShowParameter)result.get("showParameter");
            if(formShowParameter != null){
                formShowParameter.setCustomParam("showway", "hstc");
                // The "terminate" action id is what closedCallBack matches to finish the stop
                // flow.
                CloseCallBack closeCallBack = getCloseCallBack(formPlugin, "terminate");
                formShowParameter.setCloseCallBack(closeCallBack);
                view.showForm(formShowParameter);
            }
        }
    }

    /**
     * Pre-validates begin, complete or archive remotely and branches on showType. "10" and "12"
     * finish immediately, "11" only notifies, and "13" runs the callback step at once. "20" and
     * "30" cache keys and defer the finish to the close or confirm handlers. An empty result or an
     * empty showType ends quietly.
     */
    private void callHlcm(IFormView view, String operateKey, String billFormId, List<Long> activityListIdList, IFormPlugin formPlugin, Set<Long> idSet) {
        LOG.info("PaperSignService_callhlcm, operateKey={}, billFormId={}, size={}", operateKey, billFormId, activityListIdList.size());
        Map<String,Object> validateInfo = Maps.newHashMapWithExpectedSize(3);
        validateInfo.put("operateKey",operateKey);
        validateInfo.put("billFormId",billFormId);
        validateInfo.put("selectedKeys", activityListIdList);
        if(formPlugin == null){validateInfo.put("sourcesscdetail", true);}
        // The two-argument callHlcm overload does the remote call; this six-argument method only
        // interprets its result.
        Map<String, Object> preResult = callHlcm("preValidateWindow", validateInfo);
        if(preResult == null || preResult.isEmpty()){
            return;
        }
        LOG.info("PaperSignService_callhlcm, size={}", preResult.size());
        String showType = (String)preResult.get("showType");
        String msg = (String)preResult.get("msg");
        LOG.info("PaperSignService_callhlcm, showType={}, msg={}", showType, msg);
        if(StringUtils.isEmpty(showType)){
            return;
        }
        if("10".equals(showType)){
            //success, 流程处理完毕
            view.showSuccessNotification(msg);
            // Success post-processes every task in idSet as PROCESSED, then refreshes the detail
            // view or the task tree and list, depending on the path.
            dealWithHandling(view, formPlugin, new ArrayList<>(idSet),true);
            if(formPlugin == null){
                TaskCommonService.getInstance().refreshDetailTask(view, true);
            }else {
                TaskCommonService.getInstance().refreshTaskTreeAndList(view);
            }
        }else if("11".equals(showType)){
            view.showTipNotification(msg);
        }else if("12".equals(showType)){
            view.showErrorNotification(msg);
            // Error post-processes the tasks as TERMINATED, but only the list path refreshes
            // afterwards.
            dealWithHandling(view, formPlugin, new ArrayList<>(idSet), false);
            if(formPlugin != null){
                TaskCommonService.getInstance().refreshTaskTreeAndList(view);
            }
        }else if("13".equals(showType)){
            // The callback runs right away with the pre-check's passValidateKeys. A null filter in
            // getTaskIdList takes every cached task, not only those that passed.
            Map<String,Object> callBackParamMap = Maps.newHashMapWithExpectedSize(4);
            callBackParamMap.put("billFormId", billFormId);
            callBackParamMap.put("operateKey", operateKey);
            callBackParamMap.put("selectedKeys", activityListIdList);
            callBackParamMap.put("passValidateKeys", preResult.get("passValidateKeys"));
            List<Long> taskIdList = getTaskIdList(view, null);
            dealWithCallBack(view, callBackParamMap, operateKey, formPlugin, taskIdList);
        }else if("20".equals(showType)){
            // The selected and passing keys go into the page cache here, because closedCallBack
            // reads them once the form closes.
            setCachePage(view, preResult, activityListIdList);
            FormShowParameter formShowParameter = (FormShowParameter)preResult.get("showParameter");
            if(formShowParameter != null){
                formShowParameter.setCustomParam("showway", "hstc");
                CloseCallBack closeCallBack = getCloseCallBack(formPlugin, operateKey);
                formShowParameter.setCloseCallBack(closeCallBack);
                view.showForm(formShowParameter);
            }
        }else if("30".equals(showType)){
            // The keys are cached before the confirm box is shown, since confirmCallBack reads
            // them after the user answers.
            setCachePage(view, preResult, activityListIdList);
            ConfirmCallBackListener confirmCallBackListener = getConfirmCallBackListener(formPlugin, operateKey);
            view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * Invokes the named method on IHLCMShowFormService with the parameter map as its only
     * argument. The raw cast assumes the service returns a map or null.
     */
    private Map<String, Object> callHlcm(String methodName, Map<String,Object> paramMap){
        LOG.info("callHlcm, methodName={}", methodName);
        return (Map)HRServiceHelper.invokeHRHlcmService("IHLCMShowFormService", methodName, new Object[]{paramMap});
    }

    /**
     * Sends the execute request through the remote "callBack" method and reacts to showType much
     * like callHlcm. taskIdList names the tasks to post-process on "10" or "12".
     */
    private void dealWithCallBack(IFormView view, Map<String, Object> callBackParamMap, String actionId, IFormPlugin formPlugin, List<Long> taskIdList) {
        // This writes the detail flag into the caller's map, so the caller's map is changed.
        if(formPlugin == null){
            callBackParamMap.put("sourcesscdetail", true);
        }
        Map<String,Object> callBackResult = callHlcm("callBack", callBackParamMap);
        if(callBackResult == null || callBackResult.isEmpty()){
            return;
        }
        LOG.info("PaperSignService_dealWithCallBack, size={}", callBackResult.size());
        String showType = (String)callBackResult.get("showType");
        String msg = (String)callBackResult.get("msg");
        LOG.info("PaperSignService_dealWithCallBack, showType={}, msg={}", showType, msg);
        if(StringUtils.isEmpty(showType)){
            return;
        }
        if("10".equals(showType)){
            //success, 流程处理完毕
            view.showSuccessNotification(msg);
            dealWithHandling(view, formPlugin, taskIdList,true);
            if(formPlugin == null){
                TaskCommonService.getInstance().refreshDetailTask(view, true);
            }else {
                TaskCommonService.getInstance().refreshTaskTreeAndList(view);
            }
        }else if("11".equals(showType)){
            view.showTipNotification(msg);
        }else if("12".equals(showType)){
            // On this error path no view is refreshed, unlike the error branch in callHlcm.
            view.showErrorNotification(msg);
            dealWithHandling(view, formPlugin, taskIdList, false);
        }else if("20".equals(showType)){
            FormShowParameter formShowParameter = (FormShowParameter)callBackResult.get("showParameter");
            if(formShowParameter != null){
                formShowParameter.setCustomParam("showway", "hstc");
                // The "callback" suffix gives follow-up forms and confirms a distinct action id.
                // closedCallBack and confirmCallBack do not match such ids, so they are not
                // re-dispatched.
                CloseCallBack closeCallBack = getCloseCallBack(formPlugin, actionId+"callback");
                formShowParameter.setCloseCallBack(closeCallBack);
                view.showForm(formShowParameter);
            }
        }else if("30".equals(showType)){
            ConfirmCallBackListener confirmCallBackListener = getConfirmCallBackListener(formPlugin, actionId+"callback");
            view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * Reports handled tasks to TaskHandleService as PROCESSED or TERMINATED, and does nothing for
     * an empty list. The detail path passes only the first id. For example, with tasks [7, 9] and
     * a null formPlugin, only task 7 is reported.
     */
    private void dealWithHandling(IFormView view, IFormPlugin formPlugin, List<Long> taskIdList, boolean isPass) {
        if(!taskIdList.isEmpty()){
            String value;
            Map<String, Object> paramsMap = new HashMap<>();
            if (isPass) {
                value = OperationResultType.PROCESSED.getValue();
            } else {
                value = OperationResultType.TERMINATED.getValue();
            }
            paramsMap.put("operationResultType", value);
            if (formPlugin == null) {
                paramsMap.put("isFromList", false);
                TaskHandleService.getInstance().doSomethingsAfterHandled(view, taskIdList.get(0), paramsMap);
            } else {
                paramsMap.put("isFromList", true);
                TaskHandleService.getInstance().doSomethingsAfterHandled(view, taskIdList, paramsMap);
            }
        }
    }

    /**
     * Finishes flows whose form was opened with a close callback. A null return data means the
     * form closed without a result and nothing is done. "terminate" reports success and
     * post-processes all cached tasks as TERMINATED.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent, IFormView view, String activityListFormId, IFormPlugin formPlugin) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if("terminate".equals(actionId)){
            view.showSuccessNotification(PaperSignKDString.stopSignSuccess());
            // With a null filter, every task in the cached bill-to-task map is returned.
            List<Long> taskIdList = getTaskIdList(view, null);
            dealWithHandling(view, formPlugin, taskIdList, false);
            if(formPlugin == null){
                TaskCommonService.getInstance().refreshDetailTask(view, true);
            }else {
                TaskCommonService.getInstance().refreshTaskTreeAndList(view);
            }
            return;
        }
        // Both cached key lists must be non-empty. If either check fails, the method returns early
        // and the cache entries stay in place.
        if("beginsign".equals(actionId) || "compsign".equals(actionId) || "archive".equals(actionId)){
            List<Long> activityListIdList = getPageByKey(view, "cache_selectedKeys");
            if(activityListIdList.isEmpty()){
                return;
            }
            List<Long> passValidateKeys = getPageByKey(view, "cache_passValidateKeys");
            if(passValidateKeys.isEmpty()){
                return;
            }
            Map<String,Object> executeInfo = Maps.newHashMapWithExpectedSize(4);
            // billFormId here is the caller's activity list form id, not the fixed list form id
            // used in callHlcm.
            executeInfo.put("billFormId", activityListFormId);
            executeInfo.put("operateKey", actionId);
            executeInfo.put("passValidateKeys", passValidateKeys);
            executeInfo.put("selectedKeys", activityListIdList);
            // Only tasks whose bill id is among passValidateKeys are post-processed on this path.
            List<Long> taskIdList = getTaskIdList(view, passValidateKeys);
            dealWithCallBack(view, executeInfo, actionId, formPlugin, taskIdList);
            // The cached keys are cleared after the callback, so a second close event finds empty
            // lists and returns.
            view.getPageCache().remove("cache_passValidateKeys");
            view.getPageCache().remove("cache_selectedKeys");
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent,
                                IFormView view, String activityListFormId, IFormPlugin formPlugin) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Handles the answer to the confirm box that callHlcm shows for showType "30". Only a Yes
        // answer with both cached lists present runs the callback.
        if("beginsign".equals(callBackId) || "compsign".equals(callBackId) || "archive".equals(callBackId)){
            MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == messageBoxResult) {
                List<Long> passValidateKeys = getPageByKey(view, "cache_passValidateKeys");
                if (passValidateKeys.isEmpty()) {
                    return;
                }
                List<Long> activityListIdList = getPageByKey(view, "cache_selectedKeys");
                if (activityListIdList.isEmpty()) {
                    return;
                }
                List<Long> taskIdList = getTaskIdList(view, passValidateKeys);
                Map<String,Object> executeInfo = Maps.newHashMapWithExpectedSize(4);
                executeInfo.put("operateKey",callBackId);
                executeInfo.put("billFormId",activityListFormId);
                executeInfo.put("selectedKeys", activityListIdList);
                executeInfo.put("passValidateKeys", passValidateKeys);
                dealWithCallBack(view, executeInfo, callBackId, formPlugin, taskIdList);
            }
            // The cache is cleared on both Yes and No. The early returns above skip this removal.
            view.getPageCache().remove("cache_passValidateKeys");
            view.getPageCache().remove("cache_selectedKeys");
        }
    }

    /**
     * Stores the selected bill ids, plus passValidateKeys when the remote result supplies them, as
     * JSON strings in the page cache. The two lists outlive this request and are read by the close
     * or confirm handler.
     */
    private void setCachePage(IFormView view, Map<String, Object> preResult, List<Long> activityListIdList) {
        List<Long> passValidateKeys = (List<Long>)preResult.get("passValidateKeys");
        if(passValidateKeys != null){
            String passValidateKeyStr = SerializationUtils.toJsonString(passValidateKeys);
            view.getPageCache().put("cache_passValidateKeys", passValidateKeyStr);
        }
        String billIdListStr = SerializationUtils.toJsonString(activityListIdList);
        view.getPageCache().put("cache_selectedKeys", billIdListStr);
    }

    /**
     * The map's keys are bill ids as strings, because the JSON round trip in getTaskIdList turns
     * keys back into strings.
     */
    private void setCachePage(IFormView view, Map<String, Long> activityListIdRefTaskId) {
        String billIdListStr = SerializationUtils.toJsonString(activityListIdRefTaskId);
        view.getPageCache().put("cache_activityreftask", billIdListStr);
    }

    /**
     * Rebuilds task ids from the cached bill-to-task map. A null passValidateKeys takes every
     * entry; otherwise an entry is kept only when its parsed bill id appears in the list. A
     * missing or empty cache yields an empty list.
     */
    private List<Long> getTaskIdList(IFormView view, List<Long> passValidateKeys) {
        List<Long> taskIdList = new ArrayList<>();
        String cache = view.getPageCache().get("cache_activityreftask");
        if(StringUtils.isEmpty(cache)){
            return taskIdList;
        }
        Map<String,Long> activityListIdRefTaskId = SerializationUtils.fromJsonString(cache, Map.class);
        if(activityListIdRefTaskId == null || activityListIdRefTaskId.isEmpty()){
            return taskIdList;
        }
        Set<Map.Entry<String, Long>> entries = activityListIdRefTaskId.entrySet();
        Iterator<Map.Entry<String, Long>> iterator = entries.iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Long> next = iterator.next();
            if(passValidateKeys == null){
                taskIdList.add(next.getValue());
                continue;
            }
            // The key is parsed back to a long so it can be compared with the numeric
            // passValidateKeys.
            Long actListId = Long.parseLong(next.getKey());
            if(passValidateKeys.contains(actListId)){
                taskIdList.add(next.getValue());
                continue;
            }
        }
        LOG.info("PaperSignService_getTaskIdList, taskIdList={}", taskIdList.size());
        return taskIdList;
    }

    /**
     * Reads a JSON list from the page cache. A missing, empty or unparsable-to-empty value gives a
     * new empty list, so callers never get null.
     */
    private List<Long> getPageByKey(IFormView view, String cacheKey) {
        String cacheStr = view.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheStr)) {
            return new ArrayList<>();
        }
        List<Long> list = SerializationUtils.fromJsonString(cacheStr, List.class);
        if(list != null && !list.isEmpty()){
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * With no plugin instance (the detail path), the callback is bound by class name to
     * HRTaskDetailEdit. Otherwise it goes to the calling plugin. The action id is what
     * closedCallBack later matches.
     */
    private CloseCallBack getCloseCallBack(IFormPlugin formPlugin, String actionId) {
        CloseCallBack closeCallBack;
        if(null == formPlugin){
            closeCallBack = new CloseCallBack("kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", actionId);
        }else{
            closeCallBack = new CloseCallBack(formPlugin,actionId);
        }
        return closeCallBack;
    }
    /**
     * Chooses the confirm target in the same way as getCloseCallBack. The operate key becomes the
     * callback id that confirmCallBack checks.
     */
    private ConfirmCallBackListener getConfirmCallBackListener(IFormPlugin formPlugin, String operateKey) {
        ConfirmCallBackListener confirmCallBackListener;
        if(formPlugin == null){
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, "kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", MessageCallBackType.Plugin);
        }
        else{
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, formPlugin);
        }
        return confirmCallBackListener;
    }
}
