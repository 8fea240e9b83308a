/*
 * Drives a workbench chart card that plots, for the range in the startdate and enddate fields, the
 * task amount per period as bars and the average waiting time per task as a line. Creating the
 * form fills the fields with the current month and draws the chart. Switching tabs or editing
 * either date redraws it for the selected tab: the key "week" buckets by week and any other key
 * buckets by month. setEchartData clears the chart and calls the week or month aggregator, which
 * returns two parallel arrays with one slot per period. It then builds the category axis and two
 * value axes from those arrays. Both aggregators choose a leader-wide or personal dataset through
 * the base class's page-cache flags and pass their filter through the overridable
 * setQFilterRealtime hook.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.DateUtils;

/**
 * Subclasses can change the data filter through setQFilterRealtime and the axis styling through
 * the two public ...View methods.
 */
public class TaskNumAndTimeEffPlugin extends WbCardCommonPlugin implements TabSelectListener {
    private final static Log LOGGER = LogFactory.getLog(TaskNumAndTimeEffPlugin.class);
    private static final String HANDLECHART = "handleChart";
    private static final String TAB = "tab";
    /**
     * Tab key that selects weekly buckets; every other tab key falls through to monthly buckets.
     */
    private static final String WEEK = "week";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        Chart customchart = this.getControl(HANDLECHART);
        Date firstDayOfCurrentMonth = DateUtils.getFirstDayOfCurrentMonth();
        Date lastDayOfCurrentMonth = DateUtils.getLastDayOfCurrentMonth();
        // Seeds the date fields so that later tab switches, which read these fields, start from
        // the same month range as the first drawing.
        this.getModel().setValue(START_DATE, firstDayOfCurrentMonth);
        this.getModel().setValue(END_DATE, lastDayOfCurrentMonth);
        setEchartData(customchart, firstDayOfCurrentMonth, lastDayOfCurrentMonth, getUnitType());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tab = this.getControl(TAB);
        // Registers this plugin so tabSelected redraws the chart whenever the user changes tabs.
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Reuses the dates already in the model, so switching tabs changes only the bucketing and
        // not the range.
        Date startDate = this.getModel().getDataEntity().getDate(START_DATE);
        Date endDate = this.getModel().getDataEntity().getDate(END_DATE);
        Chart customchart = this.getControl(HANDLECHART);
        setEchartData(customchart, startDate, endDate, getUnitType());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only the two date fields trigger a redraw; edits to other properties are ignored.
        if (START_DATE.equals(propertyName) || END_DATE.equals(propertyName)) {
            Date startDate = this.getModel().getDataEntity().getDate(START_DATE);
            Date endDate = this.getModel().getDataEntity().getDate(END_DATE);
            Chart customchart = this.getControl(HANDLECHART);
            setEchartData(customchart, startDate, endDate, getUnitType());
        }
    }

    /**
     * Returns the key of the selected tab, which setEchartData compares with "week".
     */
    private String getUnitType() {
        Tab tab = this.getControl(TAB);
        return tab.getCurrentTab();
    }


    /**
     * 设置echart数据
     */
    private void setEchartData(Chart customchart, Date startDate, Date endDate, String unitType) {
        // A missing start or end date leaves the chart empty: the data is cleared and bound with
        // no series, and both values are logged.
        if (startDate == null || endDate == null) {
            customchart.clearData();
            customchart.bindData(null);
            LOGGER.info("startDate:{}, endDate:{}", startDate, endDate);
            return;
        }
        customchart.clearData();
        // Turns off legend selection so users cannot toggle either series off.
        customchart.setLegendPropValue("selectedMode", false);
        customchart.setShowTooltip(true);

        // x轴
        Axis xAxis = customchart.createXAxis(null, AxisType.category);
        // Filled by whichever branch runs; the two arrays and the category list line up index by
        // index, with one entry per week or month.
        Integer[] taskamountAvg;
        BigDecimal[] taskefficiencyAvg;
        List<String> xDimensions;

        if (WEEK.equals(unitType)) {
            // 按周显示
            List<WeekInfo> weekInfos = DateUtils.getWeekInfos(startDate, endDate);
            Tuple<Integer[], BigDecimal[]> tuple = getEchartDataWithWeek(weekInfos, startDate, endDate);
            taskamountAvg = tuple.item1;
            taskefficiencyAvg = tuple.item2;
            // Labels are localised "year, week N" strings in the same order as weekInfos, so label
            // i matches array slot i.
            xDimensions = weekInfos.stream()
                    .map(weekInfo -> ResManager.loadKDString("%1$s年第%2$s周", "TaskNumAndTimeEffPlugin_0", "ssc-hstc-formplugin",
                            weekInfo.getYear(), weekInfo.getWeekSeqOfYear()))
                    .collect(Collectors.toList());
        } else {
            // 按月显示
            List<MonthInfo> monthInfos = DateUtils.getMonthInfos(startDate, endDate);
            Tuple<Integer[], BigDecimal[]> tuple = getEchartDataWithMonth(monthInfos, startDate, endDate);
            taskamountAvg = tuple.item1;
            taskefficiencyAvg = tuple.item2;
            xDimensions = monthInfos.stream()
                    .map(monthInfo -> ResManager.loadKDString("%1$s年%2$s月", "TaskNumAndTimeEffPlugin_1", "ssc-hstc-formplugin",
                            monthInfo.getYear(), monthInfo.getMonthSeqOfYear()))
                    .collect(Collectors.toList());
        }

        // 设置x轴数值
        xAxis.setCategorys(xDimensions);

        // y轴绑定数据
        setAmountYAxis(customchart, taskamountAvg);
        // The amount axis is created first and the efficiency axis second, and the line series is
        // bound to y-axis index 1, so this call order must be kept.
        setEfficiencyYAxis(customchart, taskefficiencyAvg);
        customchart.bindData(null);
    }

    /**
     * 按周显示
     */
    private Tuple<Integer[], BigDecimal[]> getEchartDataWithWeek(List<WeekInfo> weekInfos, Date startDate, Date endDate) {
        // The user id is used only for the personal dataset; sscId comes from the parent workbench
        // page cache.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Long sscId = getSscId();

        int size = weekInfos.size();
        // One zero-initialised slot per week, so weeks with no finished tasks plot as zero.
        Integer[] taskamountAvg = new Integer[size];
        Arrays.fill(taskamountAvg, 0);

        BigDecimal[] taskefficiencyAvg = new BigDecimal[size];
        Arrays.fill(taskefficiencyAvg, BigDecimal.ZERO);

        // Holds the summed waiting time per week until the averages are computed after the walk.
        BigDecimal[] costwaittimeArr = new BigDecimal[size];
        Arrays.fill(costwaittimeArr, BigDecimal.ZERO);

        QFilter qFilter = TaskIndexDataService.getTaskefficiencyQFilter(startDate, endDate, sscId);
        // The returned filter is discarded, so an override takes effect only by modifying the
        // QFilter object passed in.
        setQFilterRealtime(qFilter);
        DataSet taskefficiencyDs;
        // Leader mode reads the whole shared service centre, scoped by user group and the admin
        // flag; otherwise only the current user's tasks are read.
        if (ifShowLeaderHomePage()) {
            taskefficiencyDs = TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilter, sscId, getUsergroupId(), isSysAdminAndAllRight());
        } else {
            taskefficiencyDs = TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilter, userId);
        }
        if (taskefficiencyDs != null) {
            // Normalises each task before grouping: a coefficient of 0 counts as 1, and a null or
            // 0 waiting time counts as 0.02. A task with coefficient 0 and no waiting time
            // therefore adds 1 to the amount and 0.02 to the time. Grouping is per distinct
            // completetime value, so one week can receive several rows, which is why the loop
            // accumulates.
            taskefficiencyDs = taskefficiencyDs
                    .select(new String[]{
                            "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                            "completetime",
                            "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime",
                    })
                    .groupBy(new String[]{"completetime"})
                    .count("taskcount")
                    .sum("coefficient", "taskamount")
                    .sum("costwaittime")
                    .finish()
                    .orderBy(new String[]{"completetime asc"});
            // The finally block closes the dataset whether or not the walk completes.
            try {
                int index = 0;
                WeekInfo weekInfo = weekInfos.get(index);
                Date weekEndDate = weekInfo.getEndDate();

                // Rows arrive in ascending completetime order, so the week cursor only moves
                // forward and all rows are matched in one pass.
                for (Row row : taskefficiencyDs) {
                    Date date = DateUtils.truncateDate(row.getDate("completetime"));
                    // Advances to the first week whose end date is on or after the row's day.
                    while (weekEndDate.compareTo(date) < 0) {
                        // 日期大于周结束日期，按升序排序，不可能找到日期对应的周再往前了
                        if (++index >= size) {
                            break;
                        }

                        weekInfo = weekInfos.get(index);
                        weekEndDate = weekInfo.getEndDate();
                    }

                    // Adds the row's coefficient sum and waiting time into the matched week. For
                    // example, rows with taskamount 3 and 1 and waiting time 5.0 and 1.0 in the
                    // same week give 4 and 6.0.
                    taskamountAvg[index] += row.getInteger("taskamount");
                    costwaittimeArr[index] = costwaittimeArr[index].add(row.getBigDecimal("costwaittime"));
                }
            } finally {
                taskefficiencyDs.close();
            }
        }
        // Each week's average is its waiting time per unit of task amount, rounded half-up to two
        // decimals; continuing the example, 6.0 / 4 = 1.50. Weeks with no amount or no waiting
        // time keep the zero default, which also prevents a division by zero.
        for (int index = 0; index < size; index++) {
            if (taskamountAvg[index] != 0 && !costwaittimeArr[index].equals(BigDecimal.ZERO)){
                taskefficiencyAvg[index] = costwaittimeArr[index].divide(new BigDecimal(taskamountAvg[index]), 2,
                        BigDecimal.ROUND_HALF_UP);
            }

        }
        return Tuple.create(taskamountAvg, taskefficiencyAvg);
    }

    /**
     * 子类设置实时过滤条件的方法
     */
    public QFilter setQFilterRealtime(QFilter qFilter) {
        // Default hook that returns the filter unchanged; both aggregators ignore the return
        // value, so subclasses must add conditions to the given object.
        return qFilter;
    }

    /**
     * 按月显示
     */
    private Tuple<Integer[], BigDecimal[]> getEchartDataWithMonth(List<MonthInfo> monthInfos, Date startDate, Date endDate) {
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Long sscId = getSscId();

        // Unlike the weekly path, no waiting-time array is needed because the dataset computes the
        // average itself.
        int size = monthInfos.size();
        Integer[] taskamountAvg = new Integer[size];
        Arrays.fill(taskamountAvg, 0);

        BigDecimal[] taskefficiencyAvg = new BigDecimal[size];
        Arrays.fill(taskefficiencyAvg, BigDecimal.ZERO);

        QFilter qFilter = TaskIndexDataService.getTaskefficiencyQFilter(startDate, endDate, sscId);
        setQFilterRealtime(qFilter);
        DataSet taskefficiencyDs;
        if (ifShowLeaderHomePage()) {
            taskefficiencyDs = TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilter, sscId, getUsergroupId(), isSysAdminAndAllRight());
        } else {
            taskefficiencyDs = TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilter, userId);
        }
        if (taskefficiencyDs != null) {
            // Uses the same normalisation as the weekly path, but completetime becomes a
            // year*100+month integer, so grouping yields exactly one row per calendar month; month
            // 3 of year Y becomes Y*100+3.
            taskefficiencyDs = taskefficiencyDs
                    .select(new String[]{
                            "personid",
                            "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                            "(cast(year(completetime) as integer)*100+cast(month(completetime) as integer)) as completetime",
                            "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime",
                    })
                    .groupBy(new String[]{"completetime"})
                    .count("taskcount")
                    .sum("coefficient", "taskamount")
                    .sum("costwaittime")
                    .finish()
                    .orderBy(new String[]{"completetime asc"});
            // Computes each month's average inside the dataset as summed waiting time divided by
            // summed coefficient, or 0 when the group has no tasks.
            taskefficiencyDs = taskefficiencyDs.
                    select(new String[]{
                            "taskcount",
                            "taskamount",
                            "costwaittime",
                            "completetime",
                    "cast(case when taskcount=0 then 0 else costwaittime/taskamount end as decimal) as taskefficiency"
                    });
            try {
                int index = 0;
                MonthInfo monthInfo = monthInfos.get(index);
                int yearMonth = monthInfo.getYear();
                int seqMonth = monthInfo.getMonthSeqOfYear();

                for (Row row : taskefficiencyDs) {
                    // Decodes the year*100+month key: Y*100+3 gives Y by division and 3 by
                    // remainder.
                    int year = row.getInteger("completetime") / 100;
                    int month = row.getInteger("completetime") % 100;

                    // Rows ascend by month key, so the cursor moves forward until the month entry
                    // matches. Months without rows are skipped and keep their zero defaults.
                    while (!(year == yearMonth && month == seqMonth)) {
                        // 数据按年月升序排序，向后查找对应的月份
                        if (++index >= size) {
                            break;
                        }

                        monthInfo = monthInfos.get(index);
                        yearMonth = monthInfo.getYear();
                        seqMonth = monthInfo.getMonthSeqOfYear();
                    }

                    // Plain assignment is enough because each month has a single grouped row; the
                    // efficiency is rounded half-up to two decimals.
                    taskamountAvg[index] = row.getInteger("taskamount");
                    taskefficiencyAvg[index] = row.getBigDecimal("taskefficiency").setScale(2,BigDecimal.ROUND_HALF_UP);

                }
            } finally {
                taskefficiencyDs.close();
            }
        }

        return Tuple.create(taskamountAvg, taskefficiencyAvg);
    }


    /**
     * @描述: 任务处理量Y轴View
     **/
    public void setAmountYAxisView(Axis taskAmountAxis, BarSeries barSeries) {
        // Public so subclasses can restyle the amount axis. It places the axis name with its unit
        // at the axis end, shifts it left by 18 pixels, and names, colours and stacks the bar
        // series.
        String unitName = ResManager.loadKDString("单", "TaskNumAndTimeEffPlugin_2", "ssc-hstc-formplugin");
        taskAmountAxis.setName(unitName);
        taskAmountAxis.setPropValue("nameLocation", "end");
        Map<String, Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("align", "left");
        nameTextStyle.put("padding", new Integer[]{0, 0, 0, -18});
        taskAmountAxis.setPropValue("nameTextStyle", nameTextStyle);

        String amountName = ResManager.loadKDString("任务处理量", "TaskNumAndTimeEffPlugin_3", "ssc-hstc-formplugin");
        barSeries.setName(amountName);
        barSeries.setColor("#40A9FF");
        barSeries.setStack(amountName);
    }

    private void setAmountYAxis(Chart customchart, Integer[] dataArray) {
        // Created before the efficiency axis; the bar series sets no axis index of its own.
        Axis taskAmountAxis = customchart.createYAxis(null, AxisType.value);

        BarSeries barSeries = customchart.createBarSeries(null);
        barSeries.setBarWidth("20%");
        barSeries.setColor("#40A9FF");
        barSeries.setData(dataArray);
        barSeries.getLabel().setShow(false);

        // The axis maximum comes from the largest period count through getBaseYMaxValue, and the
        // interval is a fifth of it by integer division. For example, a maximum of 100 gives an
        // interval of 20, and 12 gives 2.
        int currMaxValue = Collections.max(Arrays.asList(dataArray));
        int yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);
        int interval = yMaxValue / 5;
        taskAmountAxis.setMax(yMaxValue);
        taskAmountAxis.setInterval(interval);
        Map<String, Object> axisTick = new HashMap<>();
        // Hides the tick marks on this axis while keeping them aligned with labels.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        axisTick.put("alignWithLabel", true);
        taskAmountAxis.setPropValue("axisTick", axisTick);
        setLineColor(taskAmountAxis, "#40A9FF");

        setAmountYAxisView(taskAmountAxis, barSeries);
    }

    /**
     * @描述: 任务时效Y轴View
     **/
    public void setEfficiencyYAxisView(Axis efficiencyAxis, LineSeries lineSeries) {
        // Public so subclasses can restyle the efficiency axis. It names the axis with its
        // hours-per-task unit, right-aligns that name with a 26-pixel shift, and gives the line
        // and its points the same orange.
        String unitName = ResManager.loadKDString("（小时/单）", "TaskNumAndTimeEffPlugin_4", "ssc-hstc-formplugin");
        efficiencyAxis.setName(unitName);
        Map<String, Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("align", "right");
        nameTextStyle.put("padding", new Integer[]{0, -26, 0, 0});
        efficiencyAxis.setPropValue("nameTextStyle", nameTextStyle);

        String efficiencyName = ResManager.loadKDString("任务处理时效", "TaskNumAndTimeEffPlugin_5", "ssc-hstc-formplugin");
        lineSeries.setName(efficiencyName);
        lineSeries.setLineColor("#FF991C");
        lineSeries.setItemColor("#FF991C");
    }

    private void setEfficiencyYAxis(Chart customchart, BigDecimal[] dataArray) {
        Axis efficiencyAxis = customchart.createYAxis(null, AxisType.value);

        LineSeries lineSeries = customchart.createLineSeries(null);
        // Binds the line to the second y axis, which is the one created just above because
        // setAmountYAxis runs first.
        lineSeries.setYAxisIndex(1);
        lineSeries.setData(dataArray);

        BigDecimal currMaxValue = Collections.max(Arrays.asList(dataArray));
        BigDecimal yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);
        // A float interval lets a small maximum still split into five steps; for example, a
        // maximum of 2 gives 0.4.
        float interval = yMaxValue.floatValue() / 5;
        efficiencyAxis.setMax(yMaxValue);
        efficiencyAxis.setInterval(interval);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("alignWithLabel", true);
        efficiencyAxis.setPropValue("axisTick", axisTick);
        setLineColor(efficiencyAxis, "#666666");

        setEfficiencyYAxisView(efficiencyAxis, lineSeries);
    }

    private void setLineColor(Axis axis, String color) {
        // Builds the nested axisLine.lineStyle.color option that colours the axis line.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }
}
