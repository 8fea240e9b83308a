/*
 * Shows a business account's four task counts on a workbench card, together with how today's
 * completions compare with the last working day. Clicking a count opens the task pool list for it.
 * beforeBindData takes each count from the current user's index data and falls back to a live
 * TaskService count when the key is missing. registerListener hooks the four count labels. click
 * turns the label key into an optional QFilter and hands it to TaskCommonService, which builds the
 * list parameter.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * 业务账号的“我的事项”
 */
public class WbMyTaskBizPlugin extends WbCardCommonPlugin {

    /**
     * Label keys shared by beforeBindData and the switch in click; each must match a control key
     * on the card form.
     */
    private static final String lblnum_waitdeal = "lblnumwaitdeal";
    private static final String lblnum_outtime = "lblnumouttime";
    private static final String lblnum_pending = "lblnumpending";
    private static final String lblnum_todaydone = "lblnumtodaydone";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        long sscId = this.getSscId();
        IFormView formView = this.getView();
        //==============绑定四个页面统计数字===============
        //优先取索引数据，索引中没有时实时统计
        Map<String, Integer> dataMap = TaskIndexDataService.getSaleIndexData(RequestContext.getOrCreate().getCurrUserId(), sscId);
        Integer waitdeal = dataMap.getOrDefault("sale_myprocess",
                TaskService.getInstance().countTaskWaitdeal(sscId));
        //待处理数量
        ControlUtil.setLabelText(formView, lblnum_waitdeal,String.valueOf(waitdeal));
        //已挂起
        Integer pending = dataMap.getOrDefault("sale_pause",
                TaskService.getInstance().countTaskPending(sscId));
        ControlUtil.setLabelText(formView, lblnum_pending,String.valueOf(pending));
        //已逾期
        Integer outtime = dataMap.getOrDefault("sale_expirestate",
                TaskService.getInstance().countTaskOuttime(sscId));
        ControlUtil.setLabelText(formView, lblnum_outtime, String.valueOf(outtime));
        //今日完成
        Integer todaydone = dataMap.getOrDefault("sale_complet",
                TaskService.getInstance().countTaskTodaydone(sscId));
        ControlUtil.setLabelText(formView, lblnum_todaydone,String.valueOf(todaydone));
        //较上个工作日：与上个工作日完成量对比
        Integer lastdaydone = TaskService.getInstance().countTaskLastdaydone(sscId);//上个工作日完成量
        // E.g. today 12, last day 9 gives 3: the down arrow is hidden and "3" is shown. Today 5,
        // last day 8 gives -3: the up arrow is hidden and "3" is shown. Equal counts hide both
        // arrows and show "--".
        int diffDone = todaydone - lastdaydone;
        if(diffDone == 0) {
            this.getView().setVisible(Boolean.FALSE, "vectorapup", "vectorapdown");
            ControlUtil.setLabelText(formView, "lblnumthanlastday",  "--");
        } else if (diffDone > 0) {
            this.getView().setVisible(Boolean.FALSE, "vectorapdown");
            ControlUtil.setLabelText(formView, "lblnumthanlastday",  String.valueOf(diffDone));
        } else {
            this.getView().setVisible(Boolean.FALSE, "vectorapup");
            ControlUtil.setLabelText(formView, "lblnumthanlastday",  String.valueOf(Math.abs(diffDone)));
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //给数字统计添加监听
        this.addClickListeners(lblnum_waitdeal,lblnum_outtime, lblnum_pending, lblnum_todaydone);
    }

    //数字统计（label）的事件监听
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Label)) {
            return;
        }

        Label label = (Label) source;
        long sscId = this.getSscId();
        String key = label.getKey();
        // Stays null for the waiting count, so that list opens with no extra filter.
        QFilter qFilter = null;
        switch (key){
            case lblnum_waitdeal://等待处理数量
                // The first three cases pass true and the completed-today case passes false; every
                // case passes task type "2".
                showFormTaskpool(sscId, true, "2", qFilter);
                break;
            case lblnum_outtime://已超时
                qFilter = new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue());//逾期
                showFormTaskpool(sscId, true, "2", qFilter);
                break;
            case lblnum_pending://已挂起
                qFilter = new QFilter("state", "=", TaskStateEnum.PAUSE.getValue());//暂停
                showFormTaskpool(sscId, true, "2", qFilter);
                break;
            // Filtered on completetime alone over the half-open range from the truncated today
            // date to one day later, whatever the creation date.
            case lblnum_todaydone://今日已完成，不是今日创建且今日完成
                Date today = DateUtils.getTodayTruncate();
                Date tomorrow = DateUtils.addDay(today, 1);
                qFilter = new QFilter("completetime", ">=", today);
                qFilter.and("completetime", "<", tomorrow);
                showFormTaskpool(sscId, false, "2", qFilter);
                break;
        }

    }

    //显示对应的任务列表
    private void showFormTaskpool(long sscid, boolean ifProcess, String taskType, QFilter qFilter) {
        // The list parameter, including its pool choice and filter handling, is built entirely by
        // TaskCommonService from these four inputs.
        ListShowParameter taskListParam = TaskCommonService.getInstance().getShowParameterTaskpool(sscid, ifProcess, taskType, qFilter);
        this.getView().showForm(taskListParam);
    }

}
