/*
 * Fills an admin workbench card that shows how the tasks of a shared service center are spread
 * out: today's to-do totals, to-do counts per bill type, per-agent counts for on-duty and off-duty
 * staff, and a seven-day bar and line chart. afterCreateNewData drives all of it. It builds one
 * filter from the center and user group, then loads the current tasks, the history tasks received
 * in the last seven days, and the duty roster keyed by day offset. It hands these to the four
 * dealWith methods in turn, and dealWithTop also fills the bill-type map that dealWithToDoTask
 * renders. Per-agent lists are kept as JSON in the page cache so tabSelected can re-render them,
 * and hyperlinks in the two card entries open the task administration list filtered to the clicked
 * row.
 */
package kd.ssc.hstc.formplugin.web.workbench.admin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.workbench.WbCardCommonPlugin;
import kd.ssc.hstc.formplugin.web.workbench.common.DutyUserService;
import kd.ssc.hstc.formplugin.web.workbench.common.PersonInfo;
import kd.ssc.hstc.formplugin.web.workbench.common.ToDoTask;
import kd.ssc.hstc.formplugin.web.workbench.common.WorkBenchKDString;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * 功能: 任务分布插件
 */
public class TaskDistributionPlugin extends WbCardCommonPlugin implements TabSelectListener  {

    private static final Log LOGGER = LogFactory.getLog(TaskDistributionPlugin.class);

    /**
     * Keys of the four label controls that dealWithTop writes its summary numbers into.
     */
    private static final String TODONUM = "todonum";//任务数量

    private static final String ADDNUM = "addnum";//新增数量

    private static final String RESIDUENUM = "residuenum";//剩余

    private static final String AVGNUM = "avgnum";//人均

    /**
     * Card entry listing to-do counts per bill type; its rows carry the three fields below, and
     * TASKBILLID is read back when a count link is clicked.
     */
    private static final String BILLTYPEENTRYENTITY = "billtypeentryentity";

    private static final String TASKBILLID = "taskbillid";

    private static final String TASKBILL = "taskbill";

    private static final String TASKBILLNUM = "taskbillnum";

    /**
     * Card entry of per-agent rows, filled by assignment; the fields from USERID to ONDUTYTIME are
     * its columns, and DOINGNUM, PUSHNUM and OVERDUENUM also serve as the hyperlink field names
     * checked in registerListener.
     */
    private static final String DISENTRYENTITY = "disentryentity";

    private static final String USERID = "userid";

    private static final String PICTUREFIELD = "picturefield";

    private static final String USERNAME = "username";

    private static final String DOINGNUM = "doingnum";

    private static final String PUSHNUM = "pushnum";

    private static final String OVERDUENUM = "overduenum";

    private static final String DONENUM = "donenum";

    private static final String ONDUTYTIME = "ondutytime";

    /**
     * Tab whose selection is handled by tabSelected; its tab keys are used directly as page cache
     * keys, so the tabs that should show agents must carry the keys held in ONDUTYCACHE and
     * OFFDUTYCACHE.
     */
    private static final String DUTYTAB = "dutytab";

    /**
     * Page cache keys for the JSON of the sorted on-duty and off-duty person lists written by
     * dealWithDistribution.
     */
    private static final String ONDUTYCACHE = "ondutyinfo";

    private static final String OFFDUTYCACHE = "offdutyinfo";

    /**
     * Key of the chart control drawn by setChartData.
     */
    private static final String CUSTOMCHARTAP = "customchartap";

    /**
     * 得到默认的qfilter
     * @param sscId sscId
     * @param userGroupId userGroupId
     * @param userGroupIdSet userGroupIdSet
     * @return QFilter
     */
    private QFilter getDefaultQFilter(long sscId, long userGroupId, Set<Long> userGroupIdSet) {
        // Every task query on this card starts from this filter. A positive userGroupId narrows it
        // to that one group; zero or a negative value falls back to the whole set, so callers need
        // a usable set in that case. Tasks whose autoprocess is not "0" or whose
        // qualitysamplelibrary id is not 0 are left out.
        QFilter filter = new QFilter("sscid", "=", sscId);
        if (userGroupId > 0) {
            filter.and(new QFilter("usergroup", "=", userGroupId));
        } else {
            filter.and(new QFilter("usergroup", "in", userGroupIdSet));
        }
        filter.and(new QFilter("autoprocess", "=", "0"));
        filter.and(new QFilter("qualitysamplelibrary.id", "=", 0L));
        return filter;
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The same center and group values feed both the task filter and the duty lookup, so task
        // counts and headcounts refer to the same groups.
        long sscId = getSscId();
        long userGroupId = getUsergroupId();
        Set<Long> userGroupIdSet = getUserGroupIdSet();
        QFilter defaultQFilter = getDefaultQFilter(sscId, userGroupId, userGroupIdSet);
        // today is midnight of the current day and preDate7 is midnight seven days earlier.
        // History is limited to tasks first received on or after preDate7, which covers the seven
        // chart days (offsets 0 to 6) and one more.
        Date today = DateUtils.getTodayTruncate();
        Date preDate7 = DateUtils.truncateDate(DateUtils.addDay(today, -7));
        // Current tasks are loaded with no date limit, so long-open tasks still count toward
        // residue and the per-agent to-do numbers.
        DynamicObject[] taskArr = TaskService.getInstance().queryTask("id,personid,firstreceivetime,billtype,state,expirestate", new QFilter[]{defaultQFilter});
        QFilter firstReceiveTimeQFilter = new QFilter("firstreceivetime", ">=", preDate7);
        DynamicObject[] hisTaskArr = TaskService.getInstance().queryTaskHistory("id,personid,firstreceivetime,billtype,state,expirestate,completetime", new QFilter[]{defaultQFilter, firstReceiveTimeQFilter});
        // 当前的值班人员列表
        Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> userOfDuty = DutyUserService.getInstance().getUserOfDuty(sscId, userGroupId, userGroupIdSet);
        // Filled by dealWithTop and read by dealWithToDoTask, so those two calls must run in this
        // order.
        Map<Long, ToDoTask> map = new HashMap<>();
        // 今日待办任务: 合计、新增、剩余、人均
        dealWithTop(taskArr, userOfDuty, today, map);
        // 处理 各类型 待办任务分布
        dealWithToDoTask(map);
        // 处理 各坐席分布
        dealWithDistribution(taskArr, hisTaskArr, today, userOfDuty);
        // 处理 图表
        dealWithChart(taskArr, hisTaskArr, today, userOfDuty);
    }

    /**
     * 最近一周数据
     * @param taskArr taskArr
     * @param hisTaskArr hisTaskArr
     * @param today today
     * @param userOfDuty userOfDuty
     */
    private void dealWithChart(DynamicObject[] taskArr, DynamicObject[] hisTaskArr, Date today, Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> userOfDuty) {
        // yyyy/MM/dd 7 周x 对应的当日新增任务数	剩余任务数	总任务数 平均处理量
        List<Map<String, String>> chartList = new ArrayList<>(7);
        // i is the day offset back from today: 0 is today and 6 is six days ago. It also serves as
        // the string key into userOfDuty. Each pass works on the half-open window [today0,
        // today24); for i = 1 that runs from yesterday's midnight up to today's midnight.
        for (int i=0; i<7; i++) {
            Date today0 = DateUtils.truncateDate(DateUtils.addDay(today, -i));
            Date today24 = DateUtils.truncateDate(DateUtils.addDay(today, 1-i));
            String key = String.valueOf(i);
            int add = 0;
            int done = 0;
            int process = 0;
            // add counts current tasks first received inside the window. process counts current
            // tasks still awaiting audit that were received before the window opened, that is,
            // carried into that day.
            if (taskArr != null && taskArr.length > 0) {
                for (DynamicObject dy : taskArr) {
                    Date firstReceiveTime = dy.getDate("firstreceivetime");
                    if (firstReceiveTime != null && today0.compareTo(firstReceiveTime) <= 0 && firstReceiveTime.compareTo(today24) < 0) {
                        add ++;
                    }
                    String state = dy.getString("state");
                    if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && firstReceiveTime != null && firstReceiveTime.compareTo(today0) < 0) {
                        process ++;
                    }
                }
            }
            if (hisTaskArr != null && hisTaskArr.length > 0) {
                for (DynamicObject dy : hisTaskArr) {
                    Date firstReceiveTime = dy.getDate("firstreceivetime");
                    Date completeTime = dy.getDate("completetime");
                    // A history task counts as left over for day i if it was received before that
                    // day's midnight and completed at or after it, so it was still open then.
                    if (firstReceiveTime != null && firstReceiveTime.compareTo(today0) < 0
                            && completeTime != null && completeTime.compareTo(today0) >= 0) {
                        done ++;
                    }
                }
            }
            // Headcount for day i comes from both lists of that day's duty tuple; a missing day
            // leaves it at 0 and the average at 0.00.
            int onDuty = 0;
            Tuple<List<PersonInfo>, List<PersonInfo>> dutyTuple = userOfDuty.get(key);
            if (dutyTuple != null) {
                onDuty = onDutyToday(dutyTuple.item1) + onDutyToday(dutyTuple.item2);
            }
            Map<String, String> map = new HashMap<>(5);
            map.put("weekday", getWeekDay(today0));
            map.put("addtoday", String.valueOf(add));
            // yesterdayremain is the carried-over load: history tasks still open at the window
            // start plus current to-be-audit tasks received before it. daysum adds that day's new
            // tasks to it.
            map.put("yesterdayremain", String.valueOf(done + process));
            map.put("daysum", String.valueOf(add + done + process));
            BigDecimal avg = new BigDecimal("0.00");
            // Example: add 3, done 2 and process 4 with 4 people on duty give daysum 9 and avg 9 /
            // 4 = 2.25; a total of 10 over 3 people rounds HALF_UP to 3.33.
            if (onDuty > 0) {
                avg = new BigDecimal(String.valueOf(add + done + process)).divide(new BigDecimal(String.valueOf(onDuty)), 2, RoundingMode.HALF_UP);
            }
            map.put("avg", avg.toPlainString());
            // The list ends up newest first (index 0 is today); setChartData reverses it for the
            // axis.
            chartList.add(map);
        }
        setChartData(chartList);
    }

    /**
     * 获取星期几的名称
     * @param today0 today0
     * @return 星期几
     */
    private String getWeekDay(Date today0) {
        // Matches on java.util.Calendar day constants, so DateUtils.getWeekDay is expected to
        // return one of them, and any other value yields an empty label. Sunday maps to WeekDay7
        // and Monday to WeekDay1.
        int weekDay = DateUtils.getWeekDay(today0);
        String weekDayStr = "";
        switch (weekDay) {
            case Calendar.SUNDAY:
                weekDayStr = WorkBenchKDString.WeekDay7();
                break;
            case Calendar.MONDAY:
                weekDayStr = WorkBenchKDString.WeekDay1();
                break;
            case Calendar.TUESDAY:
                weekDayStr = WorkBenchKDString.WeekDay2();
                break;
            case Calendar.WEDNESDAY:
                weekDayStr = WorkBenchKDString.WeekDay3();
                break;
            case Calendar.THURSDAY:
                weekDayStr = WorkBenchKDString.WeekDay4();
                break;
            case Calendar.FRIDAY:
                weekDayStr = WorkBenchKDString.WeekDay5();
                break;
            case Calendar.SATURDAY:
                weekDayStr = WorkBenchKDString.WeekDay6();
                break;
            default:
                break;
        }
        return weekDayStr;
    }

    /**
     * 处理 各坐席任务分布（在岗、离岗人员）
     * @param taskArr taskArr
     * @param hisTaskArr hisTaskArr
     * @param today today
     * @param userOfDuty 值班人员
     */
    private void dealWithDistribution(DynamicObject[] taskArr, DynamicObject[] hisTaskArr, Date today, Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> userOfDuty) {
        // Per-user counts keyed by the personid id: to-do and paused come from state, overdue from
        // expirestate, and done from history tasks completed today.
        Map<Long, Integer> toDoMap = new HashMap<>();
        Map<Long, Integer> pauseMap = new HashMap<>();
        Map<Long, Integer> overdueMap = new HashMap<>();
        dealProcessTask(taskArr, toDoMap, pauseMap, overdueMap);
        Map<Long, Integer> doneMap = new HashMap<>();
        dealHisTask(hisTaskArr, today, doneMap);
        // With no duty data the agent entry is emptied and nothing is cached, so tabSelected later
        // finds no cache and also clears the entry.
        if (userOfDuty == null || userOfDuty.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData(DISENTRYENTITY);
            getView().updateView(DISENTRYENTITY);
            return;
        }
        // Only today's roster (key "0") is used. item1 is the on-duty list and item2 the off-duty
        // list, and a person with no tasks gets zero for every count.
        Tuple<List<PersonInfo>, List<PersonInfo>> dutyTuple = userOfDuty.get("0");
        if (dutyTuple != null) {
            List<PersonInfo> onDutyList = dutyTuple.item1;
            for (PersonInfo personInfo : onDutyList) {
                long uid = personInfo.getUid();
                personInfo.setTodoNum(toDoMap.getOrDefault(uid, 0));
                personInfo.setPauseNum(pauseMap.getOrDefault(uid, 0));
                personInfo.setOverdueNum(overdueMap.getOrDefault(uid, 0));
                personInfo.setDoneNum(doneMap.getOrDefault(uid, 0));
            }
            // 按代办数量倒序
            onDutyList.sort(new Comparator<PersonInfo>() {
                @Override
                public int compare(PersonInfo o1, PersonInfo o2) {
                    return Integer.compare(o2.getTodoNum(), o1.getTodoNum());
                }
            });
            // The on-duty list is cached and also rendered at once as the default view; the
            // off-duty list below is only cached and appears when its tab is selected.
            String onDutyInfo = SerializationUtils.toJsonString(onDutyList);
            getPageCache().put(ONDUTYCACHE, onDutyInfo);
            assignment(onDutyList);
            List<PersonInfo> offDutyList = dutyTuple.item2;
            for(PersonInfo personInfo : offDutyList) {
                long uid = personInfo.getUid();
                personInfo.setTodoNum(toDoMap.getOrDefault(uid, 0));
                personInfo.setOverdueNum(overdueMap.getOrDefault(uid, 0));
                personInfo.setPauseNum(pauseMap.getOrDefault(uid, 0));
                personInfo.setDoneNum(doneMap.getOrDefault(uid, 0));
            }
            // Same descending to-do order. List.sort is stable, so people with equal counts keep
            // their roster order.
            offDutyList.sort(new Comparator<PersonInfo>() {
                @Override
                public int compare(PersonInfo o1, PersonInfo o2) {
                    return Integer.compare(o2.getTodoNum(), o1.getTodoNum());
                }
            });
            String offDutyInfo = SerializationUtils.toJsonString(offDutyList);
            getPageCache().put(OFFDUTYCACHE, offDutyInfo);
        } else {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData(DISENTRYENTITY);
            getView().updateView(DISENTRYENTITY);
        }
    }

    /**
     * Replaces every row of the agent entry with one row per person, in list order, so the
     * caller's sort order becomes the display order. Rows are deleted first so that repeated calls
     * from tab switches don't pile up rows. beginInit and endInit wrap the batch insert, and
     * updateView pushes the result to the client. A null or empty list hides the "filedflex"
     * container instead of adding rows.
     */
    private void assignment(List<PersonInfo> personList) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData(DISENTRYENTITY);
        model.beginInit();
        if (personList == null || personList.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "filedflex");
        } else {
            getView().setVisible(Boolean.TRUE, "filedflex");
            TableValueSetter vs = new TableValueSetter();
            vs.addField(USERID);
            vs.addField(PICTUREFIELD);
            vs.addField(USERNAME);
            vs.addField(DOINGNUM);
            vs.addField(PUSHNUM);
            vs.addField(OVERDUENUM);
            vs.addField(DONENUM);
            vs.addField(ONDUTYTIME);
            for(int i=0; i<personList.size(); i++) {
                PersonInfo personInfo = personList.get(i);
                // USERID is read back as a string by the hyperlink handler in registerListener to
                // filter the task list by person.
                vs.set(USERID, personInfo.getUid(), i);
                vs.set(PICTUREFIELD, personInfo.getPicture(), i);
                vs.set(USERNAME, personInfo.getUserName(), i);
                vs.set(DOINGNUM, personInfo.getTodoNum(), i);
                vs.set(PUSHNUM, personInfo.getPauseNum(), i);
                vs.set(OVERDUENUM, personInfo.getOverdueNum(), i);
                vs.set(DONENUM, personInfo.getDoneNum(), i);
                vs.set(ONDUTYTIME, personInfo.getDutyTimeStr(), i);
            }
            model.batchCreateNewEntryRow(DISENTRYENTITY, vs);
        }
        model.endInit();
        getView().updateView(DISENTRYENTITY);
    }

    /**
     * 处理各类型代办
     * @param map map
     */
    private void dealWithToDoTask(Map<Long, ToDoTask> map) {
        // Rebuilds the bill-type entry from the map filled by dealWithTop. Old rows are dropped,
        // the map values are sorted by count with the highest first, and one row is written per
        // bill type. A null or empty map leaves the entry empty but still refreshes it.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData(BILLTYPEENTRYENTITY);
        model.beginInit();
        if (map != null && !map.isEmpty()) {
            List<ToDoTask> list = new ArrayList<>(map.size());
            Set<Map.Entry<Long, ToDoTask>> entries = map.entrySet();
            Iterator<Map.Entry<Long, ToDoTask>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                list.add(iterator.next().getValue());
            }
            list.sort(new Comparator<ToDoTask>() {
                @Override
                public int compare(ToDoTask o1, ToDoTask o2) {
                    return Integer.compare(o2.getNum(), o1.getNum());
                }
            });
            // TASKBILLID keeps the bill type id so that a click on the count can filter the task
            // list by billtype.
            TableValueSetter vs = new TableValueSetter();
            vs.addField(TASKBILLID);
            vs.addField(TASKBILL);
            vs.addField(TASKBILLNUM);
            for(int i=0; i<list.size(); i++) {
                ToDoTask toDoTask = list.get(i);
                vs.set(TASKBILLID, toDoTask.getId(), i);
                vs.set(TASKBILL, toDoTask.getName(), i);
                vs.set(TASKBILLNUM, toDoTask.getNum(), i);
            }
            model.batchCreateNewEntryRow(BILLTYPEENTRYENTITY, vs);
        }
        model.endInit();
        getView().updateView(BILLTYPEENTRYENTITY);
    }

    /**
     * 今日代办：合计、新增、剩余、人均
     * @param taskArr taskArr
     * @param userOfDuty userOfDuty
     */
    private void dealWithTop(DynamicObject[] taskArr, Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> userOfDuty, Date today, Map<Long, ToDoTask> map) {
        // sum, add and residue count only tasks awaiting audit. add takes those first received
        // today or later, and residue those received before today.
        int sum = 0;
        int add = 0;
        int residue = 0;
        BigDecimal avg = BigDecimal.ZERO;
        int dutyToday = 0;
        // The divisor counts everyone in today's roster who has duty time, taken from both the
        // on-duty and the off-duty lists.
        Tuple<List<PersonInfo>, List<PersonInfo>> dutyTuple = userOfDuty.get("0");
        if (dutyTuple != null) {
            dutyToday = onDutyToday(dutyTuple.item1) + onDutyToday(dutyTuple.item2);
        }
        if (taskArr != null && taskArr.length > 0) {
            for (DynamicObject dy : taskArr) {
                String state = dy.getString("state");
                boolean toDo = TaskStateEnum.TO_BE_AUDIT.getValue().equals(state);
                if (toDo) {
                    Date firstReceiveTime = dy.getDate("firstreceivetime");
                    if (firstReceiveTime != null && firstReceiveTime.compareTo(today) >= 0) {
                        add++;
                    }
                    if (firstReceiveTime != null && firstReceiveTime.compareTo(today) < 0) {
                        residue++;
                    }
                    // 待办类型赛选
                    DynamicObject billType = dy.getDynamicObject("billtype");
                    if (billType != null) {
                        long id =  billType.getLong("id");
                        ToDoTask toDoTask = map.getOrDefault(id, new ToDoTask());
                        toDoTask.setId(id);
                        toDoTask.setName(billType.getString("name"));
                        toDoTask.setNum(toDoTask.getNum() + 1);
                        map.put(id, toDoTask);
                    }
                }
            }
        }
        // Example: add 5 and residue 2 give sum 7, and with 3 people on duty avg is 7 / 3 = 2.33
        // (two decimals, HALF_UP). With nobody on duty avg stays BigDecimal.ZERO and shows as "0".
        sum = add + residue;
        if (dutyToday > 0) {
            avg = new BigDecimal(String.valueOf(sum)).divide(new BigDecimal(String.valueOf(dutyToday)), 2, RoundingMode.HALF_UP);
        }
        ControlUtil.setLabelText(getView(), TODONUM, String.valueOf(sum));
        ControlUtil.setLabelText(getView(), ADDNUM, String.valueOf(add));
        ControlUtil.setLabelText(getView(), RESIDUENUM, String.valueOf(residue));
        ControlUtil.setLabelText(getView(), AVGNUM, avg.toPlainString());
    }

    /**
     * 处理待办、暂停中、超期任务
     * @param taskArr taskArr
     * @param toDoMap toDoMap
     * @param pauseMap pauseMap
     * @param overdueMap overdueMap
     */
    private void dealProcessTask(DynamicObject[] taskArr, Map<Long, Integer> toDoMap, Map<Long, Integer> pauseMap, Map<Long, Integer> overdueMap) {
        if (taskArr != null && taskArr.length > 0) {
            for (DynamicObject dy : taskArr) {
                DynamicObject person = dy.getDynamicObject("personid");
                if (person != null) {
                    long userId = person.getLong("id");
                    String state = dy.getString("state");
                    boolean toDo = TaskStateEnum.TO_BE_AUDIT.getValue().equals(state);
                    if (toDo) {
                        // getOrDefault followed by put with a pre-incremented value stores count +
                        // 1; for example, a user's second to-do task turns 1 into 2.
                        Integer toDoNum = toDoMap.getOrDefault(userId, 0);
                        toDoMap.put(userId, ++toDoNum);
                    }
                    boolean overdue = ExpireStateEnum.OVERDUE.getValue().equals(dy.getString("expirestate"));
                    if (overdue) {
                        Integer overdueNum = overdueMap.getOrDefault(userId, 0);
                        overdueMap.put(userId, ++overdueNum);
                    }
                    boolean pause = TaskStateEnum.PAUSE.getValue().equals(state);
                    if (pause) {
                        Integer pauseNum = pauseMap.getOrDefault(userId, 0);
                        pauseMap.put(userId, ++pauseNum);
                    }
                }
            }
        }
    }

    /**
     * 处理已办数量
     * @param hisTaskArr
     * @param today
     * @param doneMap
     */
    private void dealHisTask(DynamicObject[] hisTaskArr, Date today, Map<Long, Integer> doneMap) {
        // hisTaskArr only holds tasks first received in the last seven days, so a task received
        // earlier but completed today is not counted here.
        if (hisTaskArr != null && hisTaskArr.length > 0) {
            Set<String> stateSet = new HashSet<>();
            stateSet.add(TaskStateEnum.AUDIT_PASSED.getValue());
            stateSet.add(TaskStateEnum.AUDIT_NOTPASSED.getValue());
            stateSet.add(TaskStateEnum.PROCESSED.getValue());
            for (DynamicObject dy : hisTaskArr) {
                DynamicObject person = dy.getDynamicObject("personid");
                if (person != null) {
                    Date completeTime = dy.getDate("completetime");
                    String state = dy.getString("state");
                    // "Done today" goes by the complete time, so a task received earlier and finished
                    // today counts. History tasks completed today in a finished state count as done
                    // today.
                    if (completeTime != null && completeTime.compareTo(today) >= 0 && stateSet.contains(state)) {
                        long userId = person.getLong("id");
                        Integer doneNum = doneMap.getOrDefault(userId, 0);
                        doneMap.put(userId, ++doneNum);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // paramMap is one empty map shared by every link click in both entries and handed to
        // setCustomParams each time.
        super.registerListener(eventObject);
        Tab tab = getControl(DUTYTAB);
        tab.addTabSelectListener(this);
        Map<String, Object> paramMap = new HashMap<>();
        CardEntry disCardEntry = getView().getControl(DISENTRYENTITY);
        // Clicking a count in an agent row opens the task list for that person. The to-do count
        // filters on the TO_BE_AUDIT state, the pause count on the PAUSE state and also passes
        // state "0", and the overdue count filters on expirestate. Clicks on any other field, such
        // as the done count, are ignored.
        disCardEntry.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            String userId = disCardEntry.getModel().getEntryRowEntity(DISENTRYENTITY, rowIndex).getString(USERID);
            IFormView formView = disCardEntry.getView();
            QFilter qFilter = null;
            String poolType = null;
            String pause = null;
            if (DOINGNUM.equals(fieldName)) {
                qFilter = new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue());
                poolType = "1";
            } else if (PUSHNUM.equals(fieldName)) {
                poolType = "1";
                pause = "0";
                qFilter = new QFilter("state", "=", TaskStateEnum.PAUSE.getValue());
            } else if (OVERDUENUM.equals(fieldName)) {
                poolType = "1";
                qFilter = new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue());
            } else {
                return;
            }
            // An empty USERID leaves the filter unrestricted by person.
            if (StringUtils.isNotEmpty(userId)) {
                qFilter.and(new QFilter("personid", "=", Long.parseLong(userId)));
            }
            showTaskAdministrateList(formView, poolType, qFilter, paramMap, null, pause);
        });
        CardEntry billCardEntry = getView().getControl(BILLTYPEENTRYENTITY);
        // Clicking a bill-type count opens the list filtered to that billtype and also passes
        // billTypeId as a custom parameter; rows with no id do nothing.
        billCardEntry.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            if (TASKBILLNUM.equals(fieldName)) {
                int rowIndex = hyperLinkClickEvent.getRowIndex();
                String billTypeId = billCardEntry.getModel().getEntryRowEntity(BILLTYPEENTRYENTITY, rowIndex).getString(TASKBILLID);
                if (StringUtils.isNotEmpty(billTypeId)) {
                    QFilter qFilter = new QFilter("billtype", "=", Long.parseLong(billTypeId));
                    IFormView formView = billCardEntry.getView();
                    showTaskAdministrateList(formView, "1", qFilter, paramMap, billTypeId, null);
                }
            }
        });
    }
    /**
     * 任务管理
     * @param formView formView
     * @param poolType 任务池类型
     * @param billTypeId 单据分类
     * @param pause 状态参数
     */
    private void showTaskAdministrateList(IFormView formView, String poolType, QFilter qFilter, Map<String, Object> paramMap, String billTypeId, String pause) {
        // Opens the task_administrate list in a new main tab, listing task_task bills. Custom
        // parameters carry the center, user group, pool type, optional state and bill type. A null
        // or empty poolType or pause is left out, while billtypeid is set even when null.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("task_administrate");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("task_task");
        showParameter.getOpenStyle().setTargetKey("_submaintab_");

        showParameter.setCaption(
                ResManager.loadKDString("任务管理",
                        "WbMyTaskAdminPlugin_0", "ssc-hstc-formplugin",
                        new Object[0]));

        showParameter.setCustomParams(paramMap);
        showParameter.setCustomParam("ServiceAppId", "ssc");
        if (StringUtils.isNotEmpty(poolType)) {
            showParameter.setCustomParam("pooltype", poolType);
        }
        showParameter.setCustomParam("billtypeid", billTypeId);
        if (StringUtils.isNotEmpty(pause)) {
            showParameter.setCustomParam("state", pause);
        }
        showParameter.setCustomParam("sscid", getSscId());
        long userGroupId = getUsergroupId();
        showParameter.setCustomParam("usergroupid", userGroupId);
        showParameter.setCustomParam("sources", "TaskBusinessManageIndexPlugin");
        // The filter gains a qualitysamplelibrary = 0 condition in place and is sent in serialized
        // form; each click builds a new filter, so conditions don't build up across clicks.
        if (qFilter != null) {
            qFilter.and(new QFilter("qualitysamplelibrary", "=", 0L));
            showParameter.setCustomParam("qfilter", qFilter.toSerializedString());
        }
        showParameter.setHasRight(true);
        formView.showForm(showParameter);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The selected tab key is itself the cache key: a tab keyed "ondutyinfo" renders the
        // cached on-duty list and one keyed "offdutyinfo" the off-duty list. Any other key, or a
        // key with nothing cached, clears the agent entry.
        String tabKey = tabSelectEvent.getTabKey();
        String cacheInfo = getPageCache().get(tabKey);
        List<PersonInfo> personList = null;
        if (StringUtils.isNotEmpty(cacheInfo)) {
            personList = SerializationUtils.fromJsonStringToList(cacheInfo, PersonInfo.class);
            assignment(personList);
        } else {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData(DISENTRYENTITY);
            getView().updateView(DISENTRYENTITY);
        }
    }

    /**
     * 表单图表数据源
     * @param chartList chartList 7日，周次、日合计、今日新增、昨日剩余、平均处理
     */
    private void setChartData(List<Map<String, String>> chartList){
        // Takes the newest-first list from dealWithChart and draws a category x axis of weekday
        // names, stacked new and remaining bars and an average line. Old data is cleared first. An
        // empty list binds null and returns, which also keeps Collections.max in setY from running
        // on an empty array.
        Chart customChart = this.getControl(CUSTOMCHARTAP);
        customChart.clearData();
        if(chartList.isEmpty()){
            customChart.bindData(null);
            return;
        }
        customChart.setLegendPropValue("selectedMode",false);
        customChart.setShowTooltip(true);
        Axis xAxis = customChart.createXAxis(null, AxisType.category);
        // 周次
        List<String> xDimensions = new ArrayList<>(chartList.size());
        Integer[] num = new Integer[chartList.size()];
        Integer[] add = new Integer[chartList.size()];
        Integer[] remain = new Integer[chartList.size()];
        BigDecimal[] avg = new BigDecimal[chartList.size()];
        // Walking the list backwards puts the oldest day first: with 7 entries, i = 6 (six days
        // ago) lands at index 0 and i = 0 (today) at index 6. This keeps every array aligned with
        // xDimensions.
        for(int i=chartList.size()-1; i>=0; i--){
            Map<String, String> map = chartList.get(i);
            xDimensions.add(map.get("weekday"));
            int index = chartList.size() - 1 - i;
            num[index] = Integer.valueOf(map.get("daysum"));
            add[index] = Integer.valueOf(map.get("addtoday"));
            remain[index] = Integer.valueOf(map.get("yesterdayremain"));
            avg[index] = new BigDecimal(map.get("avg"));
        }
        xAxis.setCategorys(xDimensions);
        setY(customChart, num);
        // 日合计,新增，剩余
        setSum(customChart, add, remain);
        // 平均
        setLineSeries(customChart, avg);
        customChart.refresh();
    }

    /**
     * y轴相关配置
     * @param customChart customChart
     * @param num num
     */
    private void setY(Chart customChart, Integer[] num) {
        // The axis maximum comes from the largest daily sum via
        // TaskIndexDataService.getBaseYMaxValue, and the interval is that maximum divided by 5
        // with integer division; for example, a maximum of 50 gives ticks every 10. Because the
        // new and remaining bars are stacked, the tallest bar equals the largest daysum.
        Axis taskAmountAxis = customChart.createYAxis(WorkBenchKDString.billName(), AxisType.value);
        int currMaxValue =  Collections.max(Arrays.asList(num));
        int yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);
        taskAmountAxis.setMax(yMaxValue);
        taskAmountAxis.setInterval(yMaxValue/5);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE);
        axisTick.put("alignWithLabel", Boolean.TRUE);
        axisTick.put("interval", 1);
        taskAmountAxis.setPropValue("axisLine",axisTick);
        taskAmountAxis.setPropValue("nameLocation","end");
        taskAmountAxis.setPropValue("axisTick",axisTick);
        Map<String, Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("align", "left");
        nameTextStyle.put("padding", new Integer[]{0, 0, 0, -18});
        taskAmountAxis.setPropValue("nameTextStyle",nameTextStyle);
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#666666");
        Map<String, Object> axisLineMap = new HashMap<>();
        axisLineMap.put("lineStyle", lineStyleMap);
        taskAmountAxis.setPropValue("axisLine",axisLineMap);
    }

    /**
     * 平均折线图
     * @param customChart customChart
     * @param avg avg
     */
    private void setLineSeries(Chart customChart, BigDecimal[] avg) {
        // The average line shares the y axis with the task counts, drawn in orange. Its values
        // keep the two decimals set in dealWithChart.
        String avgName = WorkBenchKDString.avgName();
        LineSeries lineSeries = customChart.createLineSeries(avgName);
        lineSeries.setData(avg);
        lineSeries.setLineColor("#FF991C");
        lineSeries.setItemColor("#FF991C");
    }

    /**
     * 日合计：新增，剩余
     * @param customChart customChart
     * @param add add
     * @param remain remain
     */
    private void setSum(Chart customChart, Integer[] add, Integer[] remain) {
        //新增 #40A9FF
        String stack = "distack";
        String addName = WorkBenchKDString.addName();
        BarSeries barSeries = customChart.createBarSeries(addName);
        barSeries.setBarWidth("20%");
        barSeries.setColor("#40A9FF");
        barSeries.setData(add);
        barSeries.getLabel().setShow(false);
        barSeries.setColor("#40A9FF");
        barSeries.setStack(stack);

        //剩余 #35CFC6
        String remainName = WorkBenchKDString.remainName();
        BarSeries remainBarSeries = customChart.createBarSeries(remainName);
        remainBarSeries.setBarWidth("20%");
        remainBarSeries.setData(remain);
        remainBarSeries.getLabel().setShow(false);
        remainBarSeries.setColor("#35CFC6");
        remainBarSeries.setStack(stack);
        customChart.setShowTooltip(true);
    }

    /**
     * 今日值班人员数
     * @param personList personList
     * @return 值班人数
     */
    private int onDutyToday(List<PersonInfo> personList) {
        // Counts people with a positive group duty time or a positive duty time; for example, a
        // list of three where one person has both at 0 gives 2. An empty list gives 0, which
        // leaves the callers' averages at zero.
        int onDuty = 0;
        for(PersonInfo personInfo : personList) {
            if(personInfo.getDutyTimeOfGroup() > 0 || personInfo.getDutyTime() > 0) {
                onDuty ++;
            }
        }
        return onDuty;
    }
}
