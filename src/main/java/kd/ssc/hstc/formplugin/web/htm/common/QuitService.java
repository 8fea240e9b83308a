/*
 * Holds the quit-certificate logic shared by the list plugins. openCertify loads the selected
 * tasks from the current or history task table and refuses paused pending tasks and terminated
 * completed ones. It then caches an activity-to-task id map and asks the HR service to
 * pre-validate the activity ids. The returned show type picks the outcome in showTypeResult: an
 * error, a confirm dialog whose answer goes back to the calling plugin, the certificate form, a
 * message, or an operation result. getOrderStr supplies the sort order for each quit list form.
 */
package kd.ssc.hstc.formplugin.web.htm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageCallBackType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;

/**
 * 离职业务相关逻辑服务类
 */
public class QuitService {

    private static final Log LOG = LogFactory.getLog(QuitService.class);

    /**
     * Lazy singleton through the holder class: INSTANCE is created on the first call, and class
     * initialisation guarantees that happens once across threads.
     */
    public static QuitService getInstance() {
        return QuitService.InstasnceHolder.INSTANCE;
    }

    private static class InstasnceHolder {
        private static final QuitService INSTANCE = new QuitService();
    }

    public void openCertify(IFormPlugin formPlugin, IFormView view, Set<Long> idSet) {
        LOG.info("htm.common.QuitService.openCertify={}", idSet);

        // The list stays empty when the view is not a ListView, which ends in the pending-tasks
        // tip below.
        List<DynamicObject> taskList = new ArrayList<>(idSet.size());
        if (view instanceof ListView) {
            String formId = ((ListView) view).getBillFormId();
            // The "_qhl" certificate list reads the task history table; every other list form
            // reads current tasks.
            if (StringUtils.equals(formId, "hstc_quitcertify_qhl")) {
                taskList = getTaskHistory(idSet);
            } else {
                taskList = getTask(idSet);
            }
        }
        if (taskList.isEmpty()) {
            view.showTipNotification(QuitOpKDString.processForCertify());
            return;
        }

        List<Long> activityListIdList = Lists.newArrayListWithExpectedSize(taskList.size());
        Map<String, Long> activityListIdRefTaskId = Maps.newHashMapWithExpectedSize(taskList.size());

        // One disqualifying task stops the whole batch before anything is cached or validated. If
        // three tasks are selected and the second is paused in the processing pool, the tip shows
        // and no service call is made.
        for (DynamicObject task : taskList) {
            String poolType = task.getString("pooltype");
            String state = task.getString("state");
            LOG.info("htm.common.QuitService.openCertify.poolType={},state={}", poolType, state);
            if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && TaskStateEnum.PAUSE.getValue().equals(state)) {
                view.showTipNotification(QuitOpKDString.processForCertify());
                return;
            } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) && TaskStateEnum.TERMINATED.getValue().equals(state)) {
                view.showTipNotification(QuitOpKDString.terminatedForCertify());
                return;
            }
            activityListIdList.add(task.getLong("billlongid"));
            // The map is keyed by billlongid as a string and holds the task id, for example "5001"
            // -> 42.
            activityListIdRefTaskId.put(task.getString("billlongid"), task.getLong("id"));
        }
        // 缓存activityId和taskId
        this.setCachePage(view, "cache_activityreftask", activityListIdRefTaskId);
        this.callPreValidateCertify(view, "hlcm_paper_beginlist", activityListIdList, formPlugin);
    }

    private void callPreValidateCertify(IFormView view, String billFormId, List<Long> activityListIdList, IFormPlugin formPlugin) {
        LOG.debug("QuitCertifyListPlugin.callPreValidateCertify, billFormId={}, size={}", billFormId, activityListIdList.size());
        // 调用证明服务的前置校验接口
        Map<String, Object> preResult = this.callHtm("preValidateCertify", activityListIdList);
        // A null or empty result from the service shows nothing to the user.
        if (preResult != null && !preResult.isEmpty()) {
            LOG.debug("QuitCertifyListPlugin.callPreValidateCertify,size={}", preResult.size());
            String showType = (String) preResult.get("showtype");
            Object msg = preResult.get("msg");
            this.showTypeResult(showType, view, activityListIdList, formPlugin, msg);
        }
    }


    /**
     * 前置校验结果为提示类型
     *
     * @param showType          提示类型
     * @param view              前端视图
     * @param activityListIdList 待办id集合
     * @param formPlugin        表单插件
     * @param msg               提示信息
     */
    public void showTypeResult(String showType, IFormView view, List<Long> activityListIdList, IFormPlugin formPlugin, Object msg) {
        // The show type codes come from the pre-validation result; codes not listed here do
        // nothing.
        switch (showType) {
            case "12":
                view.showErrorNotification((String) msg);
                break;
            case "13":
                // The ids are cached because the confirm answer comes back in a separate callback,
                // where QuitCertifyListPlugin.confirmCallBack reads them back under
                // "cache_selectedKeys".
                this.setCachePage(view, "cache_selectedKeys", activityListIdList);
                view.showConfirm((String) msg, MessageBoxOptions.OKCancel, getConfirmCallBackListener(formPlugin, "openCertify"));
                break;
            case "14":
                // These are the same form-opening steps as the confirmed path in
                // QuitCertifyListPlugin: only the first activity id is used, and an "openCertify"
                // close callback is attached to the given plugin.
                Map<String, Object> resultMap = (Map<String, Object>) HRServiceHelper.invokeHRHtmService("IShareService", "getShowParameterForCertify",
                        new Object[]{"htm_certifymanage", "opencertify", activityListIdList.get(0), null});
                if (resultMap != null && !resultMap.isEmpty()) {
                    FormShowParameter formShowParameter = (FormShowParameter) resultMap.get("formshowparameter");
                    formShowParameter.setCustomParam("showway", "hstc");
                    formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "openCertify"));
                    view.showForm(formShowParameter);
                }
                break;
            case "15":
                view.showMessage((String) msg);
                break;
            case "16":
                // msg must be an OperationResult for code "16" and a String for the other message
                // codes, or the cast throws ClassCastException.
                view.showOperationResult((OperationResult) msg);
                break;
            default:
                break;
        }
    }

    /**
     * Each quit list and its "_qhl" counterpart share one order: priority, receive time, then the
     * contract end date and last work date. An unknown form id returns "", so callers fall back to
     * their own default.
     */
    public String getOrderStr(String billFormId) {
        switch (billFormId) {
            case "hstc_quitinterview_ql":
            case "hstc_quitinterview_qhl":
                return "tasklevelid.priority asc,receivetime asc,htm_interviewhandle.quitapply.contractenddate asc,htm_interviewhandle.quitapply.lastworkdate asc";
            case "hstc_quitcoop_ql":
            case "hstc_quitcoop_qhl":
                return "tasklevelid.priority asc,receivetime asc,htm_coophandle.quitapply.contractenddate asc,htm_coophandle.quitapply.lastworkdate asc";
            case "hstc_quitcertify_ql":
            case "hstc_quitcertify_qhl":
                return "tasklevelid.priority asc,receivetime asc,htm_certifymange.quitapply.contractenddate asc,htm_certifymange.quitapply.lastworkdate asc";
            case "hstc_quitapplyhelp_ql":
            case "hstc_quitapplyhelp_qhl":
                return "tasklevelid.priority asc,receivetime asc,htm_quitapply.contractenddate asc,htm_quitapply.lastworkdate asc";
            case "hstc_quitapplyemp_ql":
            case "hstc_quitapplyemp_qhl":
                return "tasklevelid.priority asc,receivetime asc,htm_quitapplyemp.bcontractenddate asc,htm_quitapplyemp.lastworkdate asc";
            default:
                return "";
        }
    }



    /**
     * 根据id查当前任务
     */
    public List<DynamicObject> getTask(Set<Long> idSet) {
        // The filter matches task ids in the given set, and the selected fields cover those
        // openCertify reads.
        QFilter idFilter = new QFilter("id", "in", idSet);
        DynamicObject[] dynamicObjects = TaskService.getInstance().queryTask("id,pooltype,state,billlongid,billtype", new QFilter[]{idFilter});
        // 查询数据转换为list
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    /**
     * 根据id查任务历史表
     */
    public List<DynamicObject> getTaskHistory(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        // Same query as getTask, run against the task history table.
        DynamicObject[] dynamicObjects = TaskService.getInstance().queryTaskHistory("id,pooltype,state,billlongid,billtype", new QFilter[]{idFilter});
        // 查询数据转换为list
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    private void setCachePage(IFormView view, String cacheKey, Object activityListIdRefTaskId) {
        // Any object is serialized to JSON, so readers must parse it back in the matching shape,
        // such as a list of ids or a string-to-long map.
        String billIdListStr = SerializationUtils.toJsonString(activityListIdRefTaskId);
        view.getPageCache().put(cacheKey, billIdListStr);
    }

    /**
     * @param methodName 接口方法名
     * @param certifyIds 证明待办id集合
     * @return 返回信息
     */
    private Map<String, Object> callHtm(String methodName, List<Long> certifyIds) {
        LOG.debug("callHlcm, methodName={}", methodName);
        // The id list is wrapped as the single argument of the named IShareService method, and the
        // result is cast to a map.
        return (Map<String, Object>) HRServiceHelper.invokeHRHtmService("IShareService", methodName, new Object[]{certifyIds});
    }

    private ConfirmCallBackListener getConfirmCallBackListener(IFormPlugin formPlugin, String operateKey) {
        ConfirmCallBackListener confirmCallBackListener;
        // Without a plugin, the confirm answer is routed by class name to the task detail edit
        // plugin; otherwise it goes to the given plugin instance.
        if (formPlugin == null) {
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, "kd.ssc.hstc.formplugin.web.HRTaskDetailEdit", MessageCallBackType.Plugin);
        } else {
            confirmCallBackListener = new ConfirmCallBackListener(operateKey, formPlugin);
        }
        return confirmCallBackListener;
    }

}
