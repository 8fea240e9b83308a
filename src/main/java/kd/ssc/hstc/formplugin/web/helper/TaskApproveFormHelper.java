/*
 * Static helpers shared by the task approval workbench form and its plugins. They read typed
 * values from the form's custom show parameters, such as task id, source task id, pool type,
 * person and SSC id. They track in the page cache whether the embedded bill page has finished
 * loading, and find that sub-view through the page id stored there. On top of these they gate
 * operations on load state and cancelled tasks, set and clear the task mutex for the personal
 * pool, open circulation, audit-record and pause-record pages, and pick and open the next pending
 * task. setShowBillcontainerPageId must run before getSubViewByPageCachePgID can find a view, and
 * setLoadDone must follow before preValidate lets operations pass.
 */
package kd.ssc.hstc.formplugin.web.helper;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.business.service.SscDutymanageService;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.common.entity.GetNextTaskResult;
import kd.ssc.hstc.formplugin.web.common.TaskApproveHrBaseFormPlugin;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 共享任务工作台支持拆分为独立插件的辅助类
 */
public class TaskApproveFormHelper {
    private static final Log LOGGER = LogFactory.getLog(TaskApproveHrBaseFormPlugin.class);

    public static String getCustomParam(IFormView view, String paramKey) {
        return getCustomParam(view, paramKey, String.class);
    }

    /**
     * Only String, Long, Boolean and Integer go through an ObjectUtils conversion; for any other
     * class the stored object is returned as it is, behind an unchecked cast.
     */
    public static <T> T getCustomParam(IFormView view, String paramKey, Class<T> clazz) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object paramValue = formShowParameter.getCustomParam(paramKey);
        if (clazz == String.class) {
            paramValue = ObjectUtils.getStringValOfObject(paramValue);
        } else if (clazz == Long.class) {
            paramValue = ObjectUtils.getLongValOfObject(paramValue);
        } else if (clazz == Boolean.class) {
            paramValue = ObjectUtils.getBooleanValOfObject(paramValue);
        } else if (clazz == Integer.class) {
            paramValue = ObjectUtils.getIntValOfObject(paramValue);
        }
        return (T) paramValue;
    }

    /**
     * A blank flag counts as loading, so the form is treated as still loading until setLoadDone
     * writes "false"; any value other than blank or "true" gives false.
     */
    public static boolean isLoading(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String isload = pageCache.get("SSC_FORM_ISLOAD");
        return StringUtils.isBlank(isload) || StringUtils.equals(Boolean.TRUE.toString(), isload);
    }

    public static void setLoading(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        pageCache.put("SSC_FORM_ISLOAD", Boolean.TRUE.toString());
    }

    public static void setLoadDone(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        pageCache.put("SSC_FORM_ISLOAD", Boolean.FALSE.toString());
    }

    /**
     * Storing a new bill page id also marks the form as loading again, so preValidate blocks
     * operations until setLoadDone is called for that bill.
     */
    public static void setShowBillcontainerPageId(IFormView view, String pageId) {
        IPageCache pageCache = view.getPageCache();
        pageCache.put("pageID", pageId);
        setLoading(view);
    }

    public static String getShowBillcontainerPageId(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        return pageCache.get("pageID");
    }

    /**
     * Returns null when getViewNoPlugin finds no view for the cached page id.
     */
    public static DynamicObject getSubViewBilldata(IFormView view) {
        IFormView subView = getSubViewByPageCachePgID(view);
        if (subView != null) {
            return subView.getModel().getDataEntity(true);
        }
        return null;
    }

    /**
     * Gives 0 rather than null when there is no sub-view bill data.
     */
    public static Long getSubViewBilldataId(IFormView view) {
        DynamicObject subViewBilldata = getSubViewBilldata(view);
        return subViewBilldata != null ? subViewBilldata.getLong("id") : 0L;
    }

    public static IFormView getSubViewByPageCachePgID(IFormView view) {
        return view.getViewNoPlugin(getShowBillcontainerPageId(view));
    }

    /**
     * 页面可合并处理的操作，前置校验，返回true说明校验通过，返回false说明通过失败
     *
     * @param view 页面View
     * @return boolean true 通过 false 未通过
     */
    public static boolean preValidate(IFormView view) {
        // Load state is checked first, so a half-loaded page shows the loading tip even if the
        // task has also been cancelled.
        boolean loading = TaskApproveFormHelper.isLoading(view);
        if (loading) {
            view.showTipNotification(ResManager.loadKDString("页面未加载完全，请稍后重试...", "TaskApproveFormHelper_0", "ssc-hstc-formplugin"));
            return false;
        }
        Long taskId = TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        boolean iscacelState = TaskService.getInstance().isCancelState(taskId);
        if (iscacelState) {
            view.showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成", "TaskApproveFormHelper_1", "ssc-hstc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Marks the task as open by the current user through MutexCacheHelper.putMutexCache, which
     * sets a two-hour expiry. This happens only when pooltype-mytask equals the processing pool
     * value; other pools take no lock.
     */
    public static void setMutexCache(IFormView view) {
        String pooltypeMytask = TaskApproveFormHelper.getCustomParam(view, "pooltype-mytask");
        String taskidStr = TaskApproveFormHelper.getCustomParam(view, "taskid");
        // 个人任务池才需要加锁
        if (StringUtils.equals(pooltypeMytask, TaskPoolTypeEnum.PROCESSING.getValue())) {
            MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskidStr);
        }
    }

    /**
     * Removes only the task's mutex key; the entry putMutexCache wrote under the user's key stays
     * until it expires or removeMutexCache4User clears it.
     */
    public static void releaseMutexCache(IFormView view) {
        String pooltypeMytask = TaskApproveFormHelper.getCustomParam(view, "pooltype-mytask");
        String taskidStr = TaskApproveFormHelper.getCustomParam(view, "taskid");
        // 个人任务池才需要释放锁
        if (StringUtils.equals(pooltypeMytask, TaskPoolTypeEnum.PROCESSING.getValue())) {
            MutexCacheHelper.removeMutexCache(taskidStr);
        }
    }

    /**
     * Any pool other than the processing pool reports false, so callers there never see the task
     * as locked.
     */
    public static boolean containsMutexCache(IFormView view) {
        String pooltypeMytask = TaskApproveFormHelper.getCustomParam(view, "pooltype-mytask");
        String taskidStr = TaskApproveFormHelper.getCustomParam(view, "taskid");
        // 个人任务池才需要判断
        if (StringUtils.equals(pooltypeMytask, TaskPoolTypeEnum.PROCESSING.getValue())) {
            return MutexCacheHelper.containsMutexCache(taskidStr);
        } else {
            return false;
        }
    }

    /**
     * Example: sourcetaskid 100 with taskid 200 gives 100 here and 200 from getHisTaskId. With
     * sourcetaskid 0, this returns the taskid and getHisTaskId returns 0.
     */
    public static long getProcessingTaskId(IFormView view) {
        if (isHisTask(view)) {
            return TaskApproveFormHelper.getCustomParam(view, "sourcetaskid", Long.class);
        } else {
            return TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        }
    }

    public static long getHisTaskId(IFormView view) {
        if (isHisTask(view)) {
            return TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        } else {
            return 0L;
        }
    }

    /**
     * Only a positive sourcetaskid marks a history task; 0 or a negative value means the view
     * shows a live task.
     */
    public static boolean isHisTask(IFormView view) {
        return TaskApproveFormHelper.getCustomParam(view, "sourcetaskid", Long.class) > 0L;
    }

    /**
     * 是否是未完成的任务（进行中的待办/已办）
     *
     * @param view 页面View
     * @return boolean true 未完成的任务 false 已完成的任务
     */
    public static boolean isProcessingTask(IFormView view) {
        String ifProcessing = TaskApproveFormHelper.getCustomParam(view, "ifProcessing");
        // An explicit ifProcessing parameter overrides the history check; Boolean.parseBoolean
        // treats anything but "true", in any letter case, as false.
        if (ifProcessing != null) {
            return Boolean.parseBoolean(ifProcessing);
        } else {
            return !isHisTask(view);
        }
    }

    /**
     * The circulation form receives assignId under the key "taskid", and the caller's callback
     * runs when the modal closes.
     */
    public static void showCirculationPage(IFormView view, CloseCallBack closeCallBack) {
        Long assignId = TaskApproveFormHelper.getCustomParam(view, "assignId", Long.class);
        HashMap<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", assignId);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskApproveFormHelper_2", "ssc-hstc-formplugin"));
        para.setCustomParams(customParams);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    public static void showCirculateLog(IFormView view) {
        Long assignId = TaskApproveFormHelper.getCustomParam(view, "assignId", Long.class);
        // The workflow utility builds the show parameter from assignId; only the form id is set
        // here.
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(assignId);
        para.setFormId("task_taskcirculationlog");
        view.showForm(para);
    }

    public static boolean isEmbedBill(IFormView view) {
        return TaskApproveFormHelper.getCustomParam(view, "isembed", Boolean.class).booleanValue();
    }

    public static void setAuditRecord(IFormView view) {
        Long taskid = TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        // Not isHisTask (sourcetaskid > 0): it would call a finished task opened with ifProcessing
        // false but no source task "in progress", and the record page would find no task.
        boolean isHist = !TaskApproveFormHelper.isProcessingTask(view);
        // 显示审批记录
        FormShowParameter parameEdit = new FormShowParameter();
        // The id is passed as text, and the record page opens inside the approvalrecordtabpage
        // container rather than in a new window.
        parameEdit.setCustomParam("taskid", taskid.toString());
        parameEdit.setCustomParam("isHist", isHist);
        parameEdit.setFormId("hstc_tkappauditre");
        parameEdit.getOpenStyle().setTargetKey("approvalrecordtabpage");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(parameEdit);
    }

    public static void setPauseRecord(IFormView view) {
        Long taskid = TaskApproveFormHelper.getCustomParam(view, "taskid", Long.class);
        // History as in setAuditRecord.
        boolean isHist = !TaskApproveFormHelper.isProcessingTask(view);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("taskid", taskid.toString());
        showParameter.setCustomParam("isHist", isHist);
        showParameter.setFormId("hstc_tkappausere");
        showParameter.getOpenStyle().setTargetKey("pauserecordpanel");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id is cached before the form is shown, so other workbench code can locate this
        // pause-record view through the key hstc_tkappausere_pageid.
        view.getPageCache().put("hstc_tkappausere_pageid", showParameter.getPageId());
        view.showForm(showParameter);
    }

    /**
     * 踩点的记录表反填
     *
     * @param key            标识页面的唯一值
     * @param taskid         任务ID
     * @param model          页面模型
     * @param historyId      历史任务ID
     * @param isFromTaskList 是否是从任务中心列表中打开的使任务
     * @param billTypeId     单据类型ID
     * @param tasktypeid     任务类型ID
     */
    public static void saveArtiCheckPointInfo(String key, Long taskid, IDataModel model, Long historyId, boolean isFromTaskList, Long billTypeId, Long tasktypeid) {
        // Without a model there is nothing to write back, so no task lookup is made.
        if (model == null) {
            return;
        }
        // Looks the task up by taskid with the flag true, the same flag getNextTask takes from
        // isProcessingTask. If nothing is found, it looks up historyId with the flag false.
        DynamicObject task = TaskService.getInstance().getTaskById("id,sourcetaskid,billtype,tasktypeid,billlongid", taskid, true);
        if (task == null) {
            task = TaskService.getInstance().getTaskById("id,sourcetaskid,billtype,tasktypeid,billlongid", historyId, false);
        }
        ArtiCheckPointService.getInstance().saveTaskArtiCheckPoint(model, new DynamicObject[]{task}, isFromTaskList, key);
    }

    /**
     * 获取下一个任务并打开
     *
     * @param view 主页面
     */
    public static void getNextTask(IFormView view) {
        long startTime = System.currentTimeMillis();
        Long taskId = getCustomParam(view, "taskid", Long.class);

        // Searches live or finished tasks according to isProcessingTask. If none is found, a
        // task_task object is built from the curtask_receivetime and curtask_id parameters, so the
        // next-task query still has a receive time and an id to compare with.
        DynamicObject curtask = TaskService.getInstance().getTaskById("id,receivetime", taskId, TaskApproveFormHelper.isProcessingTask(view));
        if (curtask == null) {
            curtask = ORM.create().newDynamicObject("task_task");
            curtask.set("receivetime", view.getFormShowParameter().getCustomParam("curtask_receivetime"));
            curtask.set("id", view.getFormShowParameter().getCustomParam("curtask_id"));
        }
        GetNextTaskResult res = TaskApproveFormHelper.getNextTaskDetail(view, curtask);
        LOGGER.info("getNextTask res : {}", res);
        // On failure the message appears both as a tip and as an OK confirm box, and the workbench
        // view is closed.
        if (!res.isSuccess()) {
            String msg = res.getMsg();
            view.showTipNotification(msg);
            view.showConfirm(msg, MessageBoxOptions.OK);
            view.close();
            // Without this the next task would be opened with the failed result's null id.
            return;
        }
        // 任务中心调用或是其他地方调用
        String invoker = TaskApproveFormHelper.getCustomParam(view, "invoker");
        // 任务中心页面id
        String sourcePageId = TaskApproveFormHelper.getCustomParam(view, "sourcePageId");

        // 打开下个任务
        TaskApproveShowFormHelper.nextShowFormApprovalTask(view, res.getResTaskId(), invoker, sourcePageId);

        long endTime = System.currentTimeMillis();
        // Integer division truncates, so 2500 ms is logged as 2 seconds.
        LOGGER.info("SSCServiceHelper taskApproveSubmit，耗时 {} 秒", (endTime - startTime) / 1000L);
    }

    /**
     * 获取下个任务详情
     *
     * @param view    主页面
     * @param curtask 当前任务对象
     * @return 获取下个任务的结果
     */
    public static GetNextTaskResult getNextTaskDetail(IFormView view, DynamicObject curtask) {
        // Only id, sscid and the bound bill's id are needed; getNextResTask reads the last two to
        // decide whether a candidate qualifies.
        String selectfields = "id,sscid,billtype.bindbill,billtype.bindbill.id";
        QFilter typeFilter = new QFilter("qualitysamplelibrary", "=", 0);
        // 下一个任务同一人
        Long personid = TaskApproveFormHelper.getCustomParam(view, "personid", Long.class);
        QFilter personFilter = new QFilter("personid", "=", personid);
        // 下一个任务接收时间大于等于当前任务的接收时间
        Date reveiveTime = curtask.getDate("receivetime");
        // Combined with ordering by receivetime then id, the first match is the earliest pending
        // task that is not older than the current one.
        QFilter receiveTimeFilter = new QFilter("receivetime", ">=", reveiveTime);
        // 下一个待办任务
        QFilter statusFilter = new QFilter("state", "in", Lists.newArrayList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        // 同一个sscid
        Long sscid = TaskApproveFormHelper.getCustomParam(view, "sscid", Long.class);
        QFilter sscFilter = new QFilter("sscid", "=", sscid);
        // 排序
        String orderby = "receivetime asc, id asc";

        // 进行中的任务
        List<QFilter> processingQFilterList = Lists.newArrayList(receiveTimeFilter, statusFilter, sscFilter, personFilter, typeFilter);
        // The fallback list drops the receive-time bound, so it can reach tasks received earlier
        // than the current one.
        List<QFilter> allQFilterList = Lists.newArrayList(statusFilter, sscFilter, personFilter, typeFilter);
        // Only a live task first narrows the search to later tasks and excludes itself by id. For
        // a history task, the search goes straight to all matching tasks without excluding
        // curtask's id. Example: current receive time 100 with candidates at 90 and 110 gives 110
        // from the first query. If 110 is rejected by getNextResTask, the fallback tries 90 and
        // then 110 again.
        if (TaskApproveFormHelper.isProcessingTask(view)) {
            //大于等于当前接收日期且提交人相同的待办任务
            QFilter notIdFilter = new QFilter("id", "!=", curtask.getLong("id"));
            processingQFilterList.add(notIdFilter);
            allQFilterList.add(notIdFilter);

            DynamicObjectCollection largeEqualsReceiveTimeTaskDyColl = TaskService.getInstance()
                    .queryCollTask(selectfields, processingQFilterList.toArray(new QFilter[0]), orderby);
            if (!CollectionUtils.isEmpty(largeEqualsReceiveTimeTaskDyColl)) {
                DynamicObject resTask = TaskApproveFormHelper.getNextResTask(largeEqualsReceiveTimeTaskDyColl);
                if (resTask != null) {
                    return GetNextTaskResult.ok(resTask);
                }
            }
        }

        //剩余所有满足条件的待办
        DynamicObjectCollection allTaskDyColl = TaskService.getInstance()
                .queryCollTask(selectfields, allQFilterList.toArray(new QFilter[0]), orderby);
        if (!CollectionUtils.isEmpty(allTaskDyColl)) {
            DynamicObject resTask = TaskApproveFormHelper.getNextResTask(allTaskDyColl);
            if (resTask != null) {
                return GetNextTaskResult.ok(resTask);
            }
        }

        // Reached when neither query yields a task that getNextResTask accepts, including when
        // both return no rows.
        return GetNextTaskResult.fail(ResManager.loadKDString("没有符合规则的待分配任务，不能获取任务。", "TaskApproveFormHelper_4", "ssc-hstc-formplugin"));
    }

    /**
     * 从全部任务集合中选择下个符合规则的任务
     *
     * @param nextTaskDyColl 候选任务集合
     * @return 符合规则的任务，没有则返回null
     */
    private static DynamicObject getNextResTask(DynamicObjectCollection nextTaskDyColl) {
        // Fetched once per call and reused for every candidate.
        Set<String> hrAppIds = HRAppServiceHelper.getAllHRAppIds(true);
        for (DynamicObject nextTaskDy : nextTaskDyColl) {
            long sscid = nextTaskDy.getLong("sscid");
            String bindBillId = nextTaskDy.getString("billtype.bindbill.id");
            // Each candidate costs one runtime metadata read of its bound bill form to find the
            // app that owns it.
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(bindBillId, MetaCategory.Form);
            String appId = formMeta.getBizappId();
            // If the HR app set is empty, no candidate qualifies and the method returns null.
            if (!CollectionUtils.isEmpty(hrAppIds) && hrAppIds.contains(appId)) { // HR 任务
                // An HR task is returned only when matchSscCenter accepts its SSC for the code
                // "3"; otherwise the loop moves on. The collection's receivetime/id order
                // therefore decides which qualifying task wins.
                boolean matchFlag = SscDutymanageService.getInstance().matchSscCenter(sscid, Lists.newArrayList("3"));
                if (matchFlag) {
                    return nextTaskDy;
                }
            }
        }
        return null;
    }

}
