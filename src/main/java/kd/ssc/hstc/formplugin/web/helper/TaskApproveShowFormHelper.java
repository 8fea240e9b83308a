/*
 * Opens approval and quality-check pages for a task from a given view. Each entry point loads the
 * task record through TaskService and checks it with validateTaskData. It then builds a
 * FormShowParameter with the form id, open style and close callback, and fills custom parameters
 * through setCommonParams plus keys chosen by the invoker string before calling showForm on the
 * view. nextShowFormApprovalTask runs its own deletion and reassignment check first and then hands
 * off to the private showFormToApprove. All methods are static and share no state.
 */
package kd.ssc.hstc.formplugin.web.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.service.TaskbillService;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.common.enums.TaskApprovePageInvokerEnum;

import org.apache.commons.lang3.StringUtils;

public class TaskApproveShowFormHelper {


    /**
     * 在当前页面打开下一个任务的审批页面
     */
    public static void nextShowFormApprovalTask(IFormView view, Long taskId, String invoke, String sourcePageId) {
        // Only the fields needed for the checks below and the qualityjudge routing are loaded
        // here; the full record is queried again later inside showFormToApprove through
        // getTaskDynObj.
        DynamicObject simpleTaskObj = TaskService.getInstance().queryTaskData(taskId, "id,personid.id,qualitysamplelibrary.id,pooltype," + "state,tasktypeid.qualityjudge", true);
        if (simpleTaskObj == null) {
            view.showTipNotification(ResManager.loadKDString("该任务已被删除，请刷新任务列表", "TaskApproveShowFormHelper_5", "ssc-hstc-formplugin"));
            return;
        }
        //校验任务是否已分配给别人
        if (!TaskStateEnum.TO_BE_TRACKED.getValue().equals(simpleTaskObj.getString("state")) && RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id")) {
            // Reached only when the task is not in TO_BE_TRACKED state and its assignee differs
            // from the current user; tracked tasks skip the ownership test and can be opened by
            // anyone.
            view.showTipNotification(ResManager.loadKDString("此任务已经重分配，请刷新页面", "TaskApproveShowFormHelper_6", "ssc-hstc-formplugin"));
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        // The next task replaces the current page instead of opening a new tab, as the public
        // showFormToApprove overload does.
        showParam.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // When the opened page closes, the framework reports it with action key
        // action_billhandling1 to the named list plugin class.
        showParam.setCloseCallBack(new CloseCallBack("kd.ssc.hstc.formplugin.web.common.TaskQueryListPoolPlugin", "action_billhandling1"));
        // The source page id comes from the caller rather than view.getPageId(), so the
        // originating list stays linked after the current form is replaced.
        showParam.setCustomParam("sourcePageId", sourcePageId);
        // Routing by qualityjudge: "0" opens the bill form, "4" opens the acthr form, while "1",
        // "3" and any other value open nothing; for example, a value of "3" returns without
        // showing any page or message.
        String qualityjudge = simpleTaskObj.getString("tasktypeid.qualityjudge");

        //非质检任务
        if (!StringUtils.equals("1", qualityjudge)) {
            //风控任务
            if (StringUtils.equals("0", qualityjudge)) {
                showParam.setFormId("hstc_taskapprove_billhr");
                // processTask is true, so the full processing record is queried and the approval
                // opinion parameters are added.
                TaskApproveShowFormHelper.showFormToApprove(view, taskId, true, invoke, showParam);
                //预警任务
            } else if (StringUtils.equals("3", qualityjudge)) {

                //核算评估任务
            } else if (StringUtils.equals("4", qualityjudge)) {
                showParam.setFormId("hstc_taskapprove_acthr");
                TaskApproveShowFormHelper.showFormToApprove(view, taskId, true, invoke, showParam);
            }
        }
    }

    /**
     * 打开审批详情页
     *
     * @param formView 当前页面
     * @param formId   目标页面（由任务类型判断）
     * @param taskId   任务Id
     */
    public static void showFormToApprove(IFormView formView, String formId, Long taskId,
                                         boolean processTask, CloseCallBack callBack, String invoker) {
        // Unlike nextShowFormApprovalTask, no deletion or reassignment check is made here; only
        // validateTaskData guards the open.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);

        String pageId = formView.getPageId();
        showParam.setCustomParam("sourcePageId", pageId);
        // The page id is derived from the source page, form and task, for example "p1",
        // "hstc_taskapprove_billhr" and 42 give "p1_hstc_taskapprove_billhr_42", so the same view,
        // form and task always produce the same id.
        showParam.setPageId(String.join("_", pageId, formId, String.valueOf(taskId)));
        showFormToApprove(formView, taskId, processTask, invoker, showParam);
    }

    // 打开流程表单页面
    private static void showFormToApprove(IFormView formView, Long taskId,
                                          boolean processTask, String invoker, FormShowParameter showParam) {
        // Validation must come before setCustomParam, because setCustomParam reads fields from the
        // task without checking it for null.
        DynamicObject task = getTaskDynObj(taskId, processTask);
        if (!validateTaskData(formView, task)) {
            return;
        }
        setCustomParam(showParam, task, processTask, invoker);
        formView.showForm(showParam);
    }


    private static void setCustomParam(FormShowParameter showParam, DynamicObject task,
                                       boolean processTask, String invoker) {
        // 设置需要传入流程页面的参数
        setCommonParams(showParam, task);
        // Adds the ifProcessing flag, which lets the opened page tell processing apart from
        // viewing.
        setHRCommonParams(showParam, task, processTask);

        if (processTask) {
            // These opinion fields are sent only for processing; pendingopinions is passed as the
            // raw object from get() rather than as a string.
            showParam.setCustomParam("approveop", task.getString("approveop"));
            showParam.setCustomParam("pendingopinion", task.getString("pendingopinion"));
            showParam.setCustomParam("pendingopinions", task.get("pendingopinions"));
            showParam.setCustomParam("rescanopinion", task.getString("rescanopinion"));
            showParam.setCustomParam("unpassreasondata", task.getString("unpassreasondata"));
        }

        //根据申请单所处的浮标池，绑定页面浮标池
        if (TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker)) {
            String poolType = task.getString("pooltype");
            showParam.setCustomParam("pooltype-mytask", poolType);
            //小助手管理页面
        } else if (TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue().equals(invoker)) {
            showParam.setCustomParam("from", "admin");
        }

        showParam.setCustomParam("invoker", invoker);
    }

    private static void setHRCommonParams(FormShowParameter showParam, DynamicObject task,
                                          boolean processTask) {
        // The task argument is not read here; only the processing flag is passed on.
        showParam.setCustomParam("ifProcessing", processTask);

    }

    /**
     * 设置参数
     */
    public static void setCustomParam(FormShowParameter showParam, Long taskId,
                                      boolean processTask, String invoker) {
        // Unlike showFormToApprove, no validateTaskData call happens here, so callers must make
        // sure the task exists before calling.
        DynamicObject task = getTaskDynObj(taskId, processTask);

        setCustomParam(showParam, task, processTask, invoker);
    }

    /**
     * 进行质检任务处理或查看
     *
     * @param formView        来源页面
     * @param taskId          任务id
     * @param isHisTask       true-查看，false-进行处理
     * @param callBack        页面关闭回调
     * @param invoker         调用的来源页面
     * @param isTracked       是否为跟踪
     */
    public static void showFormToQualityCheck(IFormView formView, Long taskId, boolean isHisTask,
                                              CloseCallBack callBack, String invoker, boolean isTracked) {
        // The flag is inverted: viewing a historical task (isHisTask true) queries with
        // processTask false.
        DynamicObject task = getTaskDynObj(taskId, !isHisTask);
        if (!validateTaskData(formView, task)) {
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        String state = task.getString("state");
        String formId = "";
        // getTaskState returns null for a state string it does not know, which is reported below
        // as an error instead of being dispatched.
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            formView.showErrorNotification(String.format(ResManager.loadKDString("任务状态异常，请联系管理员。异常信息：%s",
                    "TaskApprevalShowFormHelper_3", "ssc-hstc-formplugin"), "taskState is null"));
            return;
        }
        // Distribution, checking, paused checking and recycled states open the check form,
        // rectifying states open the rectify form, and review states open the review form.
        switch (taskState) {
            case TO_BE_DIS:
            case TO_BE_MANUAL_DIS:
            case DIS_EXCEPTION:
            case CHECKING:
            case PAUSE_CHECKING:
            case RECYCLE:
                formId = "task_quality_docheck";
                break;
            // 整改中
            case RECTIFYING:
            case PAUSE_RECTIFYING:
                formId = "task_quality_dorectify";
                break;
            // 审核
            case REVIEW:
            case PAUSE_REVIEW: {
                formId = "task_quality_doreview";
                break;
            }
            // A completed task reuses the review form but is opened read-only with its own
            // caption.
            case QUA_CHECK_COMPLETED: {
                formId = "task_quality_doreview";
                showParam.setCaption(ResManager.loadKDString("质检任务处理已完成",
                        "TaskApprevalShowFormHelper_4", "ssc-hstc-formplugin"));
                showParam.setStatus(OperationStatus.VIEW);
                break;
            }
            // Any other known state is reported with its enum name and no page is opened.
            default:
                formView.showErrorNotification(String.format(ResManager.loadKDString("任务状态异常，请联系管理员。异常信息：%s",
                        "TaskApprevalShowFormHelper_3", "ssc-hstc-formplugin"), "taskState = " + taskState.getName()));
                return;
        }
        // No page id is set here, unlike the public showFormToApprove, so the framework assigns
        // one.
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);

        setCommonParams(showParam, task);
        // The rectifying person and sample library id are extra parameters that only the
        // quality-check forms receive.
        showParam.setCustomParam("reformperson", task.getString("reformperson.id"));
        showParam.setCustomParam("sampraryLibId", task.getString("qualitysamplelibrary.id"));

        if(TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker)
                || TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue().equals(invoker)){
            //根据申请单所处的浮标池，绑定页面浮标池
            showParam.setCustomParam("pooltype-mytask", task.getString("pooltype"));
            // Tracked tasks are switched to read-only below; since the status can only be set to
            // VIEW here, a completed task stays read-only whatever the invoker.
            showParam.setCustomParam("ismytask", "mytask");
            //跟踪时只读查看
            if(isTracked){
                showParam.setStatus(OperationStatus.VIEW);
            }
        }else if(TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue().equals(invoker )
                || TaskApprovePageInvokerEnum.QUALITY_CHECK_PROGRESS_DETAIL_RPT.getValue().equals(invoker)) {
            //质检任务管理、质检分析报表 不是我的任务
            showParam.setCustomParam("ismanagepage", "ismanagepage");
            // The management list and the progress report always open the task read-only, whatever
            // its state.
            showParam.setStatus(OperationStatus.VIEW);
        }

        formView.showForm(showParam);
    }

    private static DynamicObject getTaskDynObj(Long taskId, boolean processTask) {
        return TaskService.getInstance().queryTaskDataForShowTaskApprove(taskId, processTask);
    }

    /**
     * 校验任务数据完整性
     *
     * @param formView 当前页面
     * @param task     任务数据
     * @return true-校验通过，false-校验不通过
     */
    public static boolean validateTaskData(IFormView formView, DynamicObject task) {
        // A missing task only gives a tip, while the broken-reference cases below raise error
        // notifications.
        if (task == null) {
            formView.showTipNotification(ResManager.loadKDString("任务数据不存在，可能已被删除",
                    "TaskApprevalShowFormHelper_0", "ssc-hstc-formplugin"));
            return false;
        }
        // 判断任务类型和业务单据是否存在
        if (task.getLong("billtype.id") == 0 || task.getLong("tasktypeid.id") == 0) {
            formView.showErrorNotification(ResManager.loadKDString("任务类型或业务单据不存在",
                    "TaskApprevalShowFormHelper_1", "ssc-hstc-formplugin"));
            return false;
        }
        //判断来源单据是否异常
        String bindBillNumber = task.getString("billtype.bindbill.number");
        // Without the bound bill number the target page cannot know its source bill, so the open
        // stops here.
        if (StringUtils.isEmpty(bindBillNumber)) {
            formView.showErrorNotification(ResManager.loadKDString("获取业务单据属性：来源单据异常。",
                    "TaskApprevalShowFormHelper_2", "ssc-hstc-formplugin"));
            return false;
        }
        return true;
    }


    private static void setCommonParams(FormShowParameter showParam, DynamicObject task) {
        String bizdataTag = task.getString("bizdata_tag");
        // An empty tag is turned into null, so the page receives the same value whether the tag is
        // empty or absent.
        String bizdata = StringUtils.isEmpty(bizdataTag) ? null : bizdataTag;
        showParam.setCustomParam("taskid", task.getLong("id"));
        showParam.setCustomParam("tasktypeid", task.getLong("tasktypeid.id"));
        showParam.setCustomParam("billtypeid", task.getLong("billtype.id"));
        // The bound bill number is sent under two keys, billtype here and billnumber further down.
        showParam.setCustomParam("billtype", task.getString("billtype.bindbill.number"));
        showParam.setCustomParam("billid", task.getString("billid"));
        showParam.setCustomParam("billno", task.getString("billnumber"));
        showParam.setCustomParam("personid", task.getString("personid.id"));
        showParam.setCustomParam("bizdata", bizdata);
        showParam.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        showParam.setCustomParam("innermsg", task.getString("innermsg"));
        showParam.setCustomParam("state", task.getString("state"));
        showParam.setCustomParam("pooltype", task.getString("pooltype"));
        showParam.setCustomParam("billnumber", task.getString("billtype.bindbill.number"));
        // 小助手单据类型 绑定表单
        DynamicObject taskBillDy =
                TaskbillService.getInstance().queryTaskBillChildData(task, "bindform.number");
        // If no task bill child record is found, bindform is passed as null rather than left
        // unset.
        String bindFormNumber = taskBillDy == null ? null : taskBillDy.getString("bindform.number");
        showParam.setCustomParam("bindform", bindFormNumber);
        showParam.setCustomParam("sourcetaskid", task.getLong("sourcetaskid"));
        showParam.setCustomParam("isembed", task.getBoolean("billtype.isembed"));
        showParam.setCustomParam("imageNumber", task.getString("imagenumber"));
        showParam.setCustomParam("decisionitem", task.getString("decisionitem")); // 处置意见
        showParam.setCustomParam("unpassreasondesc", task.getString("unpassreasondesc")); //未通过原因描述
        showParam.setCustomParam("sscid", task.getLong("sscid.id")); //共享中心Id
    }

}
