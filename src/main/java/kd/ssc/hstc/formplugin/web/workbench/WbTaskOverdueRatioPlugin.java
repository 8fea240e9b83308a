/*
 * Fills a workbench card that splits tasks into overdue, about-to-overdue and all other expiry
 * states, for a today, week or month range chosen on a tab. Both form creation and a tab switch
 * call queryAndShowOverdueRatio. It builds one filter on open tasks of the SSC and another on task
 * history for the date range, narrows both with the same user filter, and counts each state across
 * both result sets. It then writes counts and percentages into six labels and redraws the pie
 * chart through setPieChart.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * 引言: 工作台任务超时占比
 */
public class WbTaskOverdueRatioPlugin extends WbCardCommonPlugin implements TabSelectListener {

    private static final String TODAY = "today";
    private static final String THISWEEK = "thisweek";
    private static final String TAB_DATERANGETYPE = "tabdaterangetype";
    private static final String LBL_RATIOOVERED = "lblratioovered";
    private static final String LBL_COUNTOVERED = "lblcountovered";
    private static final String LBL_RATIOTOOVER = "lblratiotoover";
    private static final String LBL_COUNTTOOVER = "lblcounttoover";
    private static final String LBL_RATIONOOVER = "lblrationoover";
    private static final String LBL_COUNTNOOVER = "lblcountnoover";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        queryAndShowOverdueRatio(getUnitType());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tab = this.getControl(TAB_DATERANGETYPE);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        queryAndShowOverdueRatio(getUnitType());
    }

    private String getUnitType(){
        Tab tab = this.getControl(TAB_DATERANGETYPE);
        return tab.getCurrentTab();
    }

    private void queryAndShowOverdueRatio(String dateRangeType){

        long sscid = this.getSscId();
        // 开始日期
        Date endDate = new Date();
        Date startDate;
        // Any tab key other than today or thisweek falls back to the start of the current month;
        // the end is always the current moment.
        if (TODAY.equals(dateRangeType)) {
            startDate = new Date();
        } else if (THISWEEK.equals(dateRangeType)) {
            WeekInfo weekInfo = DateUtils.getWeekInfo(new Date());
            startDate = weekInfo.getStartDate();
        } else {
            startDate = DateUtils.getFirstDayOfCurrentMonth();
        }

        // The date range applies only to finished tasks in history; open tasks are counted
        // whatever their dates.
        QFilter qFilterDone = TaskIndexDataService.getTaskHistoryQFilter(sscid, startDate, endDate);

        QFilter qFilterWait = TaskIndexDataService.getTaskQFilter(sscid);

        //须连带业务组的过滤条件
        boolean isShowForLeader = ifShowLeaderHomePage();
        // Outside the leader view -1 is passed as the group. getUserQFilter may return null, and
        // then neither filter gets a user restriction.
        long usergroupId = isShowForLeader ? getUsergroupId() : -1;
        QFilter qFilterUser = TaskIndexDataService.getUserQFilter(sscid, usergroupId, isShowForLeader,isSysAdminAndAllRight());
        if (qFilterUser != null){
            qFilterWait.and(qFilterUser);
            qFilterDone.and(qFilterUser);
        }

        //任务不能为已完成和关闭
        qFilterWait.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));

        int countOvered = 0;
        int countToOver = 0;
        int countNoOver = 0;

        // 查询所有的(已超期、未超期、即将超期)个数
        DynamicObject[] taskInfos = TaskService.getInstance().queryTask("expirestate", new QFilter[] { qFilterWait });
        // Any state other than overdue or about-to-overdue, including an empty one, is counted as
        // not overdue. The history loop below uses the same rule, so both sources add to the same
        // three counters.
        for (DynamicObject taskInfo : taskInfos) {
            String expirestate = taskInfo.getString("expirestate");
            if (ExpireStateEnum.OVERDUE.getValue().equals(expirestate)) {
                countOvered++;
            } else if (ExpireStateEnum.ABOUT_TO_OVERDUE.getValue().equals(expirestate)) {
                countToOver++;
            } else {
                countNoOver++;
            }
        }

        DynamicObject[] taskHisInfos = TaskService.getInstance().queryTaskHistory("expirestate", new QFilter[] { qFilterDone });
        for (DynamicObject taskInfo : taskHisInfos) {
            String expirestate = taskInfo.getString("expirestate");
            if (ExpireStateEnum.OVERDUE.getValue().equals(expirestate)) {
                countOvered++;
            } else if (ExpireStateEnum.ABOUT_TO_OVERDUE.getValue().equals(expirestate)) {
                countToOver++;
            } else {
                countNoOver++;
            }
        }

        // Each share is count*100/total, rounded HALF_UP to two decimals. With counts 1,1,1 each
        // label reads 33.33%, so the three labels can add up to 99.99 rather than 100. A zero
        // total sets every share to 0 and avoids dividing by zero.
        BigDecimal total = new BigDecimal(countOvered + countToOver + countNoOver);
        BigDecimal percentOvered = total.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(countOvered).multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP);
        BigDecimal percentToOver = total.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(countToOver).multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP);
        BigDecimal percentNoOver = total.intValue() == 0 ? BigDecimal.ZERO : new BigDecimal(countNoOver).multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP);
        ControlUtil.setLabelText(this.getView(), LBL_RATIOOVERED, percentOvered + "%");
        ControlUtil.setLabelText(this.getView(), LBL_RATIOTOOVER, percentToOver + "%");
        ControlUtil.setLabelText(this.getView(), LBL_RATIONOOVER, percentNoOver + "%");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTOVERED, countOvered + "");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTTOOVER, countToOver + "");
        ControlUtil.setLabelText(this.getView(), LBL_COUNTNOOVER, countNoOver + "");

        List<ItemValue> itemValues = new ArrayList<>(4);
        // Slice order and colours are fixed: overdue, then about to overdue, then not overdue.
        itemValues.add(new ItemValue(ResManager.loadKDString("已超期", "WbTaskOverdueRatioPlugin_0", "ssc-hstc-formplugin"), countOvered, "#F57582"));
        itemValues.add(new ItemValue(ResManager.loadKDString("即将超期", "WbTaskOverdueRatioPlugin_1", "ssc-hstc-formplugin"), countToOver, "#FBC53D"));
        itemValues.add(new ItemValue(ResManager.loadKDString("未超期", "WbTaskOverdueRatioPlugin_2", "ssc-hstc-formplugin"), countNoOver, "#40A9FF"));

        this.setPieChart(itemValues.toArray(new ItemValue[0]));
    }

    /**
     * 设置饼图控件的数据
     * @param itemValues 数据值
     */
    private void setPieChart(ItemValue[] itemValues){
        PieChart pieChart = this.getControl("piechartap");
        //清空之前的数据
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        PieSeries pieSeries = pieChart.createSeries(ResManager.loadKDString("任务占比", "WbTaskOverdueRatioPlugin_3", "ssc-hstc-formplugin"));
        //圆心距离左右边距的距离,用来显示饼图
        pieSeries.setCenter("50%", "50%");
        Map<String, Object> labelmap = new HashMap<String, Object>();
        labelmap.put("show", true);
        labelmap.put("position", "inside");
        // Slice labels are drawn inside each slice by the chart's own formatter, separately from
        // the percentages written into the text labels.
        labelmap.put("formatter", "{d}%");
        pieSeries.setPropValue("label", labelmap);
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> emphasisLabelMap = new HashMap<String, Object>();
        emphasisLabelMap.put("fontSize", "20");
        map.put("label", emphasisLabelMap);
        pieSeries.setPropValue("emphasis", map);
        pieSeries.setPropValue("avoidLabelOverlap", true);
        // When all three counts are zero, as in an empty range, the series is set not to draw a
        // zero-sum ring.
        pieSeries.setPropValue("stillShowZeroSum", false);
        pieSeries.setPropValue("labelLine", Collections.singletonMap("show", false));//不显示指示线
        pieSeries.setPropValue("itemStyle", Collections.singletonMap("borderWidth", 0));//数据块边框宽度
        pieSeries.setData(itemValues);
        //饼图的内外半径
        pieSeries.setRadius("50%", "90%");
        //图表绑定数据
        pieChart.bindData(null);
    }

}
