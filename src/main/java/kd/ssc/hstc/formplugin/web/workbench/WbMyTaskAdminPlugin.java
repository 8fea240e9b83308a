/*
 * Fills six count labels on an operations-supervisor workbench card and opens a filtered task
 * administration list when one of them is clicked. beforeBindData takes three counts (to be
 * assigned, expired, done today) from one index-data map and gets the other three from separate
 * counting calls. All six are scoped by the service-center id, the user group id and the admin
 * flag from the base card plugin. registerListener hooks the same six label keys. click maps the
 * clicked key to a pool-type string, an optional QFilter and extra params, then passes them to
 * showTaskAdministrateList.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * 营运主管工作台“我的事项”
 */
public class WbMyTaskAdminPlugin extends WbCardCommonPlugin {

    /**
     * Control keys of the count labels; each is used both to set text in beforeBindData and as a
     * switch case in click, so it must match a label key on the card form.
     */
    private static final String lblnum_waitassign = "lblnumwaitassign";
    private static final String lblnum_assignerror = "lblnumassignerror";
    private static final String lblnum_waitdeal = "lblnumwaitdeal";
    private static final String lblnum_outtime = "lblnumouttime";
    private static final String lblnum_pending = "lblnumpending";
    private static final String lblnum_todaydone = "lblnumtodaydone";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IFormView formView = this.getView();

        //绑定页面统计数据
        long sscId = this.getSscId();
        long usergroupId = this.getUsergroupId();
        boolean isSysAdminAndAllRight = this.isSysAdminAndAllRight();
        //待安排：取自索引数据
        Map<String, Long> dataMap = TaskIndexDataService.getIndexData(sscId, String.valueOf(usergroupId), isSysAdminAndAllRight);
        Long waitassign = dataMap.getOrDefault("tobeassigned", 0L);
        ControlUtil.setLabelText(formView, lblnum_waitassign, String.valueOf(waitassign));
        //工号分配异常
        int assignerror = TaskIndexDataService.getTaskNumAssignError(sscId, String.valueOf(usergroupId), isSysAdminAndAllRight);
        ControlUtil.setLabelText(formView, lblnum_assignerror, String.valueOf(assignerror));
        //统计等待处理的任务数量
        int waitdeal = TaskIndexDataService.getTaskNumWaitdeal(sscId, String.valueOf(usergroupId), isSysAdminAndAllRight);
        ControlUtil.setLabelText(formView, lblnum_waitdeal, String.valueOf(waitdeal));
        //已超时：取自索引数据
        Long outtime = dataMap.getOrDefault("expire", 0L);
        ControlUtil.setLabelText(formView, lblnum_outtime, String.valueOf(outtime));
        //已挂起
        int pending = TaskIndexDataService.getTaskNumPending(sscId, String.valueOf(usergroupId), isSysAdminAndAllRight);
        ControlUtil.setLabelText(formView, lblnum_pending, String.valueOf(pending));
        //今日已处理：取自索引数据
        Long todaydone = dataMap.getOrDefault("today_receivecomplete", 0L);
        ControlUtil.setLabelText(formView, lblnum_todaydone, String.valueOf(todaydone));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //给统计数字添加监听
        this.addClickListeners(lblnum_waitassign, lblnum_assignerror, lblnum_waitdeal, lblnum_outtime,
                lblnum_pending, lblnum_todaydone);
    }

    //统计数字label的事件监听
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Label)) {
            return;
        }

        Label label = (Label) source;
        long sscId = this.getSscId();
        long usergroupid = getUsergroupId();
        String key = label.getKey();
        Map<String, Object> paramMap = new HashMap<>();
        // Default filter on the processing pool; only the expired branch keeps it, because the
        // to-be-assigned branch passes null and every other branch replaces it.
        QFilter qFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        switch (key) {
            case lblnum_waitassign://待安排数量
                // No filter is passed here, so showTaskAdministrateList sends no qfilter param and
                // does not add the quality-sample exclusion.
                showTaskAdministrateList(sscId, usergroupid, "0", null, paramMap);//“0”不区分任务池
                break;
            case lblnum_assignerror://工号分配异常：状态为线程异常
                qFilter = new QFilter("state", "=", TaskStateEnum.DIS_EXCEPTION.getValue());//线程异常
                showTaskAdministrateList(sscId, usergroupid, "0", qFilter, paramMap);//“0”不区分任务池
                break;
            case lblnum_waitdeal://待处理数量
                qFilter = new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue());//待审核
                showTaskAdministrateList(sscId, usergroupid, "1", qFilter, paramMap);//“1”代表所有处于流程中的
                break;
            case lblnum_outtime://已超时
                // Expired is expressed as the custom param expire = "2" rather than as a filter,
                // and it is combined with the processing-pool filter above.
                paramMap.put("expire", "2");
                showTaskAdministrateList(sscId, usergroupid, "1", qFilter, paramMap);//“1”代表所有处于流程中的
                break;
            case lblnum_pending://已挂起
                qFilter = new QFilter("state", "=", TaskStateEnum.PAUSE.getValue());//暂停
                showTaskAdministrateList(sscId, usergroupid, "1", qFilter, paramMap);//“1”代表所有处于流程中的
                break;
            case lblnum_todaydone://今日已处理
                // The range runs from the truncated today date up to, but not including, one day
                // later, so a completion at the boundary falls into only one day.
                Date today = DateUtils.getTodayTruncate();
                Date tomorrow = DateUtils.addDay(today, 1);
                qFilter = new QFilter("completetime", ">=", today);
                qFilter.and("completetime", "<", tomorrow);
                // Last case, so no break is needed; a key matching none of the cases opens
                // nothing.
                showTaskAdministrateList(sscId, usergroupid, "2", qFilter, paramMap);//“2”代表所有已完成的
        }

    }

    //显示对应任务列表
    private void showTaskAdministrateList(long sscid, long usergroupid, String pooltype, QFilter qFilter, Map<String, Object> paramMap) {
        // Opens the task_administrate list over task_task records as a new tab inside the main tab
        // container.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("task_administrate");
        showParameter.setBillFormId("task_task");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCaption(ResManager.loadKDString("任务管理", "WbMyTaskAdminPlugin_0", "ssc-hstc-formplugin", new Object[0]));
        // The caller's map is set first; it is empty except in the expired case. The fixed keys,
        // including the pool type and ids, are then added one by one.
        showParameter.setCustomParams(paramMap);
        showParameter.setCustomParam("ServiceAppId", "ssc");
        showParameter.setCustomParam("pooltype", pooltype);
        showParameter.setCustomParam("sscid", sscid);
        showParameter.setCustomParam("usergroupid", usergroupid);
        showParameter.setCustomParam("sources", "TaskBusinessManageIndexPlugin");
        // Given a filter, tasks with a nonzero qualitysamplelibrary are excluded. The combined
        // filter is serialized into the qfilter param. and() changes the caller's QFilter object
        // in place.
        if (qFilter != null) {
            QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
            qFilter.and(notQuaCheckTask);
            showParameter.setCustomParam("qfilter", qFilter.toSerializedString());
        }
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

}
