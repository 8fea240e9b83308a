/*
 * Draws a two-line chart of weighted task activity over 24 consecutive intervals: tasks created
 * and tasks completed. afterCreateNewData asks DateUtils for 25 time points from now and labels
 * the x axis with the end of each interval. It gets both arrays of 24 sums from
 * getAmountChangeInDay and sizes the y axis from their peak. getAmountChangeInDay filters open
 * tasks and task history to the span from the first to the last point and narrows both by the
 * user's scope. It then loads time-ordered DataSets. setCountHourNewArray buckets creations from
 * both sets, and a second pass buckets history rows by completion time. Each pass only moves its
 * bucket index forward, so the ascending sort of each DataSet is required.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.GradientItem;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.util.DateUtils;

/**
 * 任务活跃度
 */
public class WbTaskActivityLevelPlugin extends WbCardCommonPlugin {

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        //得到横坐标
        List<Date> timePoints = DateUtils.getTimePoints(new Date(), 25);
        // 25 points give 24 intervals; category i is point i+1, the end of interval i, formatted
        // as HH:mm, so point 0 is never shown as a label.
        String[] Categorys = new String[24];
        for(int i=0;i<Categorys.length;i++){
            Categorys[i] = DateUtils.format(timePoints.get(i + 1), "HH:mm");
        }

        //==========创建图表===========
        PointLineChart pointLineChart = this.getControl("pointlinechart");
        // Existing chart data is cleared before the axes and series are created.
        pointLineChart.clearData();
        pointLineChart.setShowTooltip(true);
        //图例legend位置
        pointLineChart.setLegendPropValue("top", "20");

        //x轴
        Axis xAxis = pointLineChart.createXAxis(null, AxisType.category);
        xAxis.setCategorys(Categorys);

        //y轴
        Axis yAxis = pointLineChart.createYAxis(null, AxisType.value);
        // The same map object is used for both the axisTick and the axisLine properties.
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("alignWithLabel", Boolean.TRUE);
        yAxis.setPropValue("axisTick", axisTick);
        yAxis.setPropValue("axisLine", axisTick);

        //y轴尺度分割
        Tuple<Integer[], Integer[]> amountChangeTuple = getAmountChangeInDay(timePoints);
        // The peak of either series goes to getBaseYMaxValue. Integer division splits the result
        // into five steps; if it returns 50, ticks fall 10 apart.
        int currMaxValue1 = Collections.max(Arrays.asList(amountChangeTuple.item1));
        int currMaxValue2 = Collections.max(Arrays.asList(amountChangeTuple.item2));
        int currMaxValue = Math.max(currMaxValue1, currMaxValue2);
        int yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);
        int interval = yMaxValue / 5;
        yAxis.setMax(yMaxValue);
        yAxis.setInterval(interval);

        //====添加第一条折线====
        LineSeries lineSeriesNew = pointLineChart.createLineSeries(ResManager.loadKDString("新增量", "WbTaskActivityLevelPlugin_0", "ssc-hstc-formplugin", new Object[0]));

        //折线圆滑
        lineSeriesNew.setSmooth(true);
        //设置数据
        lineSeriesNew.setData(amountChangeTuple.item1);
        lineSeriesNew.setColor("#41A9FF");
        lineSeriesNew.setLineColor("#41A9FF");
        lineSeriesNew.setItemColor("#41A9FF");
        lineSeriesNew.setPropValue("axisLine", Collections.singletonMap("lineStyle", Collections.singletonMap("color", "#41A9FF")));

        // The area under the line fades from the series color at offset 0 to white at offset 1 and
        // is drawn at half opacity.
        GradientItem gradientItem1 = new GradientItem();
        gradientItem1.setOffset(0);
        gradientItem1.setColor("#41A9FF");

        GradientItem gradientItem2 = new GradientItem();
        gradientItem2.setOffset(1);
        gradientItem2.setColor("#FFFFFF");

        lineSeriesNew.setAreaColor(0, 0, 0, 1, Lists.newArrayList(gradientItem1, gradientItem2));
        lineSeriesNew.getAreaNormalStyle().put("opacity", 0.5);

        //====添加第二条折线====
        LineSeries lineSeriesDone = pointLineChart.createLineSeries(ResManager.loadKDString("处理量", "WbTaskActivityLevelPlugin_1", "ssc-hstc-formplugin", new Object[0]));

        //折线圆滑
        lineSeriesDone.setSmooth(true);
        //设置数据
        lineSeriesDone.setData(amountChangeTuple.item2);
        lineSeriesDone.setColor("#FF991C");
        lineSeriesDone.setLineColor("#FF991C");
        lineSeriesDone.setItemColor("#FF991C");
        lineSeriesDone.setPropValue("axisLine", Collections.singletonMap("lineStyle", Collections.singletonMap("color", "#FF991C")));

        // Same fill as the first series, in this series' color.
        GradientItem gradientItemDone1 = new GradientItem();
        gradientItemDone1.setOffset(0);
        gradientItemDone1.setColor("#FF991C");

        GradientItem gradientItemDone2 = new GradientItem();
        gradientItemDone2.setOffset(1);
        gradientItemDone2.setColor("#FFFFFF");

        lineSeriesDone.setAreaColor(0, 0, 0, 1, Lists.newArrayList(gradientItemDone1, gradientItemDone2));
        lineSeriesDone.getAreaNormalStyle().put("opacity", 0.5);

        //设置滑动条
        Map<String, Object> dataZoom = new HashMap<>();
        dataZoom.put("type", "slider");
        dataZoom.put("start", "66");
        dataZoom.put("end", "100");
        dataZoom.put("left", "20");
        dataZoom.put("showDataShadow", "auto");
        Map<String, Object> handleStyle = new HashMap<>();
        handleStyle.put("borderWidth", 0);
        dataZoom.put("handleStyle", handleStyle);
        pointLineChart.getProperties().put("dataZoom", dataZoom);

        pointLineChart.bindData(null);
    }

    /**
     * Returns created and completed sums, each array of length timePoints.size() - 1. Both are
     * zero-filled so that empty intervals plot as 0 rather than null.
     */
    private Tuple<Integer[], Integer[]> getAmountChangeInDay(List<Date> timePoints) {
        int size = timePoints.size() - 1;
        Integer[] countHourNew = new Integer[size];
        Integer[] countHourDone = new Integer[size];
        Arrays.fill(countHourNew, 0);
        Arrays.fill(countHourDone, 0);

        Date startDate = timePoints.get(0);
        Date endDate = timePoints.get(timePoints.size() - 1);
        long sscid = this.getSscId();
        // Open tasks are bounded inclusively by createtime. The history filter comes from the
        // service and is built from the same start and end.
        QFilter qFilterWait = TaskIndexDataService.getTaskQFilter(sscid);
        qFilterWait.and(new QFilter("createtime", ">=", startDate));
        qFilterWait.and(new QFilter("createtime", "<=", endDate));
        QFilter qFilterDone = TaskIndexDataService.getTaskHistoryQFilterNoTruncate(sscid, startDate, endDate);
        boolean isShowForLeader = this.ifShowLeaderHomePage();
        //如果非部门主管权限，则不传usergroupId
        long usergroupId = isShowForLeader ? this.getUsergroupId() : -1;
        QFilter qFilterUser = TaskIndexDataService.getUserQFilter(sscid, usergroupId, isShowForLeader, this.isSysAdminAndAllRight());
        if(qFilterUser != null) {
            qFilterDone.and(qFilterUser);
            qFilterWait.and(qFilterUser);
        }
        //按创建时间升序排列，因为取的是和24个时间点做对比，所以需要读取数据正序
        DataSet waitingTaskDs = TaskRepository.getInstance().getTaskDataSet("id,coefficient,createtime", new QFilter[]{qFilterWait}, "createtime asc")
                .select("id", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "createtime");//系数为0时按1个任务计
        DataSet doneTaskDsCreate = TaskHistoryRepository.getInstance().getTaskHistoryDataSet("id,coefficient,createtime,completetime", new QFilter[]{qFilterDone}, "createtime asc")
                .select("id", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "createtime", "completetime");
        DataSet doneTaskDsComplete = null;
        // One history query serves two passes: the original, sorted by createtime, for new counts,
        // and a copy re-sorted by completetime for done counts. Each set is closed in its own
        // finally.
        if(doneTaskDsCreate != null) {
            doneTaskDsComplete = doneTaskDsCreate.copy().orderBy(new String[]{"completetime asc"});
        }

        //（1）=============统计新增量===========
        setCountHourNewArray(countHourNew, timePoints, waitingTaskDs, doneTaskDsCreate);

        //（2）==============统计完成量===========
        if (doneTaskDsComplete != null){
            try{
                // Rows up to point 1 go to bucket 0, even those before the start. A later time
                // moves the index on until the time is at or before that bucket's end point. With
                // points 08:00, 09:00, 10:00, a 09:30 completion lands in bucket 1 and one at
                // exactly 09:00 in bucket 0. A time past the last point ends the loop, since every
                // later row is later still.
                int index = 0;
                Date endTime = timePoints.get(index+1);
                for(Row row:doneTaskDsComplete){
                    Date completetime = row.getDate("completetime");
                    while (completetime.compareTo(endTime) > 0 ) {
                        ++index;
                        if (index >= size) {
                            break;
                        }
                        endTime = timePoints.get(index + 1);
                    }
                    if (index >= size) {
                        break;
                    }
                    countHourDone[index] = countHourDone[index] + row.getInteger("coefficient");
                }
            } finally {
                doneTaskDsComplete.close();
            }
        }
        return Tuple.create(countHourNew, countHourDone);
    }

    //统计新增的任务
    private void setCountHourNewArray(Integer[] countHourNew, List<Date> timePoints, DataSet waitingTaskDs, DataSet doneTaskDsCreate) {
        int size = timePoints.size() - 1;
        if(waitingTaskDs != null){
            try {
                // Same forward-only bucketing by createtime; open tasks here and completed tasks
                // below add into the same array, so both count as new.
                int index = 0;//对应24个统计点的索引，0-23，最大为23
                Date endTime = timePoints.get(index + 1);
                for (Row row : waitingTaskDs) {
                    Date createtime = row.getDate("createtime");
                    while (createtime.compareTo(endTime) > 0) {
                        ++index;
                        if (index >= size) {
                            break;
                        }
                        endTime = timePoints.get(index + 1);
                    }
                    if (index >= size) {
                        break;
                    }
                    countHourNew[index] = countHourNew[index] + row.getInteger("coefficient");
                }
            } finally {
                waitingTaskDs.close();
            }
        }

        // History rows are read in createtime order, as the index walk needs.
        if (doneTaskDsCreate != null){
            try{
                int index = 0;
                Date endTime = timePoints.get(index + 1);
                for(Row row:doneTaskDsCreate){
                    Date createtime = row.getDate("createtime");
                    while (createtime.compareTo(endTime) > 0) {
                        ++index;
                        if (index >= size) {
                            break;
                        }
                        endTime = timePoints.get(index + 1);
                    }
                    if (index >= size) {
                        break;
                    }
                    countHourNew[index] = countHourNew[index] + row.getInteger("coefficient");
                }
            } finally {
                doneTaskDsCreate.close();
            }
        }
    }


}
