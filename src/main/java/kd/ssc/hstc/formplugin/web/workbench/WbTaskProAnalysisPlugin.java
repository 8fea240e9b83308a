/*
 * Shows task progress on a workbench card as three counts, their percentages and a pie chart, for
 * a date range picked from a tab. Both afterCreateNewData and the tab's select event, registered
 * in registerListener, run queryAndShowTaskProcess with the current tab key. That method builds a
 * history filter for the range and a task filter, narrows both with a user filter when one is
 * returned, counts finished tasks from history and pending tasks by pool type, then writes the
 * labels. It hands the chart items to setPieChart, which clears the chart and builds one pie
 * series.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * 任务进度分析
 */
public class WbTaskProAnalysisPlugin extends WbCardCommonPlugin implements TabSelectListener {

    /**
     * Tab keys of the date-range tab; any other key, null included, falls through to the current
     * month.
     */
    private static final String TODAY = "today";
    private static final String THISWEEK = "thisweek";

    /**
     * Key of the tab control whose current tab selects the date range; registerListener and
     * getUnitType both look it up by this key.
     */
    private static final String TAB_DATERANGETYPE = "tabdaterangetype";

    /**
     * Container hidden for non-leaders, who get no to-be-assigned slice in the chart.
     */
    private static final String FLEXWAITASSIGN = "flexwaitassign";

    /**
     * Each RATIO label gets a percentage followed by %, and each COUNT label gets the raw count.
     */
    private static final String LBL_RATIOWAITASSIGN = "lblratiowaitassign";
    private static final String LBL_COUNTWAITASSIGN = "lblcountwaitassign";
    private static final String LBL_RATIOWAITDEAL = "lblratiowaitdeal";
    private static final String LBL_COUNTWAITDEAL = "lblcountwaitdeal";
    private static final String LBL_RATIODONE = "lblratiodone";
    private static final String LBL_COUNTDONE = "lblcountdone";

    @Override
    public void afterCreateNewData(EventObject e){
        this.queryAndShowTaskProcess(this.getUnitType());
    }

    @Override
    public void registerListener(EventObject e) {
        // The super call keeps the base card plugin's listeners; the tab listener is added after
        // it so that a tab switch refreshes the card.
        super.registerListener(e);
        Tab tab = getControl(TAB_DATERANGETYPE);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        this.queryAndShowTaskProcess(this.getUnitType());
    }

    /**
     * Returns the current tab key, which queryAndShowTaskProcess compares with TODAY and THISWEEK.
     */
    private String getUnitType(){
        Tab tab = getControl(TAB_DATERANGETYPE);
        return tab.getCurrentTab();
    }

    /**
     * 查询并展示
     */
    private void queryAndShowTaskProcess(String dateRangeType){

        long sscid = getSscId();
        Date beginDate;
        // The range always ends now; for today, begin and end are both set from the current time
        // and passed as is to getTaskHistoryQFilter.
        Date endDate=new Date();
        // 1:提供今天的显示
        if(TODAY.equals(dateRangeType)){
            beginDate=new Date();
        } else if (THISWEEK.equals(dateRangeType)){
            // 2:提供本周的显示
            WeekInfo weekInfo=  DateUtils.getWeekInfo(new Date());
            beginDate=weekInfo.getStartDate();
        } else {
            // 3:提供本月的显示
            beginDate=DateUtils.getFirstDayOfCurrentMonth();
        }
        //获取任务历史过滤器
        QFilter taskHistoryFilter = TaskIndexDataService.getTaskHistoryQFilter(sscid, beginDate, endDate);
        //获取任务过滤器
        QFilter taskFilter = TaskIndexDataService.getTaskQFilter(sscid);

        boolean isLeader = ifShowLeaderHomePage();
        // Non-leaders pass -1 as the user group; only leaders look up a group id.
        long usergroupId=-1;
        if (isLeader) {
            usergroupId=getUsergroupId();
        }
        //获取过滤当前用户创建，处理的过滤器
        QFilter userFilter = TaskIndexDataService.getUserQFilter(sscid, usergroupId,isLeader,isSysAdminAndAllRight());
        // One user filter narrows both queries, so done and pending counts cover the same users; a
        // null filter leaves both queries unnarrowed.
        if (userFilter != null) {
            taskHistoryFilter.and(userFilter);
            taskFilter.and(userFilter);
        }
        //统计完成的任务数
        int taskDoneNum = TaskHistoryRepository.getInstance().countTaskHistory(new QFilter[]{taskHistoryFilter});
        int waitAssignNum = 0;//待分配数量
        int waitDealNum = 0;//待处理数量
        //统计未完成的任务数量
        DynamicObject[] tasks = TaskService.getInstance().queryTask("pooltype", new QFilter[]{taskFilter});
        for (DynamicObject task : tasks) {
            String poolType = task.getString("pooltype");
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                //待分配
                waitAssignNum++;
            } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                //待处理(任务池类型：处理)
                waitDealNum++;
            }
        }

        //计算占比
        BigDecimal taskTotal = new BigDecimal(waitAssignNum +  waitDealNum + taskDoneNum);
        // Scale 2, rounded half up: 1 of 3 tasks gives 33.33, 2 of 3 gives 66.67, so
        // the three labels need not sum to exactly 100. The zero check avoids division by zero
        // when there are no tasks.
        BigDecimal waitAssignPercent = taskTotal.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(waitAssignNum).multiply(new BigDecimal("100")).divide(taskTotal, 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal waitDealPercent = taskTotal.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(waitDealNum).multiply(new BigDecimal("100")).divide(taskTotal, 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal taskDonePercent = taskTotal.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(taskDoneNum).multiply(new BigDecimal("100")).divide(taskTotal, 2, BigDecimal.ROUND_HALF_UP);

        ControlUtil.setLabelText(this.getView(), LBL_RATIOWAITASSIGN, waitAssignPercent+ "%");
        ControlUtil.setLabelText(this.getView(), LBL_RATIOWAITDEAL, waitDealPercent + "%");
        ControlUtil.setLabelText(this.getView(), LBL_RATIODONE, taskDonePercent + "%");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTWAITASSIGN, waitAssignNum+ "");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTWAITDEAL, waitDealNum + "");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTDONE, taskDoneNum + "");

        List<ItemValue> itemLst = new ArrayList<>(4);
        // Leaders get three slices, others only processing and done; for non-leaders the
        // percentage labels still divide by a total that includes to-be-assigned tasks.
        if (isLeader) {
            itemLst.add(new ItemValue(ResManager.loadKDString("待分配","WbTaskProAnalysisPlugin_0","ssc-hstc-formplugin", new Object[0]),waitAssignNum,"#45cdff"));
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXWAITASSIGN});
        }
        // Each item holds a localized name, its count and a fixed hex colour.
        itemLst.add(new ItemValue(ResManager.loadKDString("处理中","WbTaskProAnalysisPlugin_1","ssc-hstc-formplugin", new Object[0]),waitDealNum,"#40A9FF"));
        itemLst.add(new ItemValue(ResManager.loadKDString("已完成","WbTaskProAnalysisPlugin_2","ssc-hstc-formplugin", new Object[0]),taskDoneNum,"#45DAD1"));

        //绑定数据，准备开始渲染图案
        this.setPieChart(itemLst.toArray(new ItemValue[0]));
    }

    /**
     * 设置饼状图形
     * @param itemValues 数据定义
     */
    private void setPieChart(ItemValue[] itemValues) {

        PieChart pieChart = this.getControl("piechartap");
        //清空饼状图上的数据
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        PieSeries pieSeries = pieChart.createSeries(ResManager.loadKDString("任务进度","WbTaskProAnalysisPlugin_3","ssc-hstc-formplugin", new Object[0]));
        pieSeries.setCenter("50%", "50%");
        Map<String, Object> labelmap = new HashMap<>();
        labelmap.put("show", true);
        labelmap.put("position", "inside");
        // Slice labels sit inside the slices and show the share the chart computes through the {d}
        // placeholder, not the rounded label values.
        labelmap.put("formatter", "{d}%");
        labelmap.put("fontSize", "12");
        pieSeries.setPropValue("label",labelmap);
        // When a slice is emphasised, its label moves to the centre in a larger font.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> emphasisLabelMap = new HashMap<>();
        emphasisLabelMap.put("show", true);
        emphasisLabelMap.put("position", "center");
        emphasisLabelMap.put("fontSize", "20");
        map.put("label",emphasisLabelMap);
        pieSeries.setPropValue("emphasis", map);
        // Connector lines are hidden because the labels are drawn inside the slices.
        pieSeries.setPropValue("labelLine", Collections.singletonMap("show", false));
        pieSeries.setPropValue("itemStyle", Collections.singletonMap("borderWidth", 0) );
        pieSeries.setData(itemValues);
        // An inner radius of 50% and an outer radius of 90% draw a ring, which leaves the centre
        // free for the emphasis label.
        pieSeries.setRadius("50%","90%");
        // Binding happens last, after the series has its data and all its properties.
        pieChart.bindData(null);
    }
}
