/*
 * Fills a workbench card with the current user's task figures for today, this week or this month:
 * tasks received, tasks done and completion rate, each compared with the period before and ranked
 * against other users. Creating the data, switching the date tab and changing the user group all
 * call queryAndShowData with the current tab key and group id. That method builds the two period
 * starts and queries open tasks and task history under the same user filter. It then adds each
 * task's coefficient into one UserTaskSituaton per person. The three show methods read that
 * per-person map, and completion rates must be filled in before showEfficiencySituation runs. The
 * group member list sets how many people the ranking percentages are taken over.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.business.task.UserGroupService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.UserTaskSituaton;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;

/**
 * @Description 任务基本情况
 */
public class WbTaskSituationPlugin extends WbCardCommonPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Logs the ranking total and the user's place each time a top percentage is computed.
     */
    private static final Log LOGGER = LogFactory.getLog(WbTaskSituationPlugin.class);

    // 今日
    private static final String TODAY = "today";

    // 本周
    private static final String THISWEEK = "thisweek";

    /**
     * Key of the user group field. Its value chooses the group whose tasks and members the card
     * covers, and it is also the property name checked in the lookup and change events.
     */
    private static final String USERGROUP = "usergroup";

    // 今日、本周、本月tab
    private static final String TAB_DATERANGETYPE = "tabdaterangetype";

    // 本期接单
    private static final String LBLCURRRECEIVENUM = "lblcurrreceivenum";

    // 同期增长
    private static final String LBLRECEIVERATIO = "lblreceiveratio";

    // 同期上升箭头
    private static final String VECTORAPUPRECEIVE = "vectorapupreceive";

    // 同期下降箭头
    private static final String VECTORAPDOWNRECEIVE = "vectorapdownreceive";

    // 本期接单前百分比
    private static final String LBLCURRRECEIVETOP = "lblcurrreceivetop";

    // 本期完成
    private static final String LBLCURRDONENUM = "lblcurrdonenum";

    // 同期增长
    private static final String LBLDONERATIO = "lbldoneratio";

    // 同期上升箭头
    private static final String VECTORAPUPDONE = "vectorapupdone";

    // 同期下降箭头
    private static final String VECTORAPDOWNDONE = "vectorapdowndone";

    // 本期完成前百分比
    private static final String LBLCURRDONETOP = "lblcurrdonetop";

    // 本期完成率
    private static final String LBLCURREFFICIENCY = "lblcurrefficiency";

    // 同期增长
    private static final String LBLEFFICIENCYRATIO = "lblefficiencyratio";

    // 同期上升箭头
    private static final String VECTORAPUPEFFICIENCY = "vectorapupefficiency";

    // 同期下降箭头
    private static final String VECTORAPDOWNEFFICIENCY = "vectorapdownefficiency";

    // 本期完成率前百分比
    private static final String LBLEFFICIENCYTOP = "lblefficiencytop";

    /**
     * Picks the first user group returned for the SSC and current user as the initial selection,
     * then loads the card. When the service returns null the field is left as created, and
     * getCurrCardUsergroupId reads whatever it then holds.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置初始用户组
        List<Long> userGroupIds = UserGroupService.getUsergroupIds(
                this.getSscId(), RequestContext.getOrCreate().getCurrUserId());
        if (userGroupIds != null) {
            this.getModel().setValue(USERGROUP, userGroupIds.get(0));
        }

        // 查询任务卡片状态
        this.queryAndShowData(this.getUnitType(), this.getCurrCardUsergroupId());
    }

    /**
     * Hooks the date tab and the user group lookup to this plugin so tabSelected and
     * beforeF7Select receive their events. The base card's own registration runs first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tab = this.getControl(TAB_DATERANGETYPE);
        tab.addTabSelectListener(this);

        BasedataEdit usergroupEdit = this.getView().getControl(USERGROUP);
        usergroupEdit.addBeforeF7SelectListener(this);
    }

    // 切换时间维度时触发
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 查询任务卡片状态
        this.queryAndShowData(this.getUnitType(), this.getCurrCardUsergroupId());
    }

    // 动态设置过滤条件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String  name = beforeF7SelectEvent.getProperty().getName();
        // Limits the user group lookup to groups whose createorg is the current SSC and whose
        // entry rows include the current user, so the list holds groups the user is a member of.
        if (USERGROUP.equals(name)) {
            QFilter qFilter = new QFilter("createorg", "=", this.getSscId());
            qFilter.and(new QFilter("entryentity.userfield", "=",
                    RequestContext.getOrCreate().getCurrUserId()));
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    // 用户组切换，刷新任务卡片数据
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A change to the user group field reloads the card; changes to other fields do nothing
        // here.
        if (USERGROUP.equals(name)) {
            // 查询任务卡片状态
            this.queryAndShowData(this.getUnitType(), this.getCurrCardUsergroupId());
        }
    }

    // 获得选中的时间维度标识
    private String getUnitType() {
        Tab tab = this.getControl(TAB_DATERANGETYPE);
        // The returned tab key is compared with TODAY and THISWEEK in queryAndShowData; any other
        // key, null included, is treated as the current month.
        return tab.getCurrentTab();
    }

    /**
     * On the leader home page the group id comes from the base card's getUsergroupId; otherwise it
     * is the id of the group picked in the usergroup field.
     */
    public long getCurrCardUsergroupId() {
        if (this.ifShowLeaderHomePage()) {
            return this.getUsergroupId();
        }

        return this.getModel().getDataEntity().getLong("usergroup.id");
    }

    /**
     * Counts, per person, tasks received and done in the current and previous period, then shows
     * the current user's figures. Counts are sums of each task's coefficient, so a task with
     * coefficient 3 adds 3 rather than 1.
     */
    private void queryAndShowData(String dateRangeType, long usergroupId) {
        long sscid = this.getSscId();
        // The current period ends now. The previous period has no end date of its own: the loops
        // below bound it above by the current period's start.
        Date currEndDate = new Date();
        Date currStartDate;
        Date lastStartDate;

        if (TODAY.equals(dateRangeType)) {
            // For today both starts are now and now minus one day, so after truncation the current
            // period starts at today's midnight and the previous one at yesterday's midnight.
            currStartDate = new Date();
            lastStartDate = DateUtils.addDay(currStartDate, -1);
        } else if (THISWEEK.equals(dateRangeType)) {
            WeekInfo weekInfo = DateUtils.getWeekInfo(new Date());
            currStartDate = weekInfo.getStartDate();
            // Stepping one day back from this week's start lands inside last week, so that week's
            // start becomes the previous period's start.
            WeekInfo lastWeekInfo = DateUtils.getWeekInfo(DateUtils.addDay(currStartDate, -1));
            lastStartDate = lastWeekInfo.getStartDate();
        } else { // 本月
            // For a month, the previous period starts on the first day of last month as given by
            // getLastMonthInfo.
            currStartDate = DateUtils.getFirstDayOfCurrentMonth();
            MonthInfo monthInfo = DateUtils.getLastMonthInfo();
            lastStartDate = monthInfo.getStartDate();
        }

        // Both starts are cut to the start of their day, so each period runs from a midnight.
        currStartDate = DateUtils.truncateDate(currStartDate);
        lastStartDate = DateUtils.truncateDate(lastStartDate);
        // History is queried from the previous period's start up to now, so done rows cover both
        // periods. Open tasks get no date bound in the query and are split by date in the loop
        // below.
        QFilter qFilterDone = TaskIndexDataService.getTaskHistoryQFilter(sscid, lastStartDate, currEndDate);
        QFilter qFilterWait = TaskIndexDataService.getTaskQFilter(sscid);
        qFilterWait.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));

        boolean isShowForLeader = this.ifShowLeaderHomePage();
        QFilter qFilterUser = TaskIndexDataService.getUserQFilter(sscid, usergroupId,
                isShowForLeader, this.isSysAdminAndAllRight());
        // The same user filter narrows both queries; when the service returns null, no user
        // restriction is added to either.
        if (qFilterUser != null) {
            qFilterDone.and(qFilterUser);
            qFilterWait.and(qFilterUser);
        }

        // 当前用户组包含的bos用户列表
        List<Long> userIdList = new ArrayList<Long>();
        // A group id of -1 takes users by SSC instead of by one group. The resulting list is used
        // for the ranking totals and not for filtering the counts.
        if (usergroupId == -1) {
            userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(sscid));
        } else {
            userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(Sets.newHashSet(usergroupId)));
        }

        Map<Long, UserTaskSituaton> userTaskSituatonMap = new HashMap<Long, UserTaskSituaton>();
        // Both queries replace a coefficient of 0 with 1, so a task stored with 0 still counts
        // once in every sum below.
        DataSet waitingTaskDs = TaskRepository.getInstance().getTaskDataSet("id,coefficient,receivetime,personid",
                new QFilter[]{qFilterWait},
                "receivetime asc").select(new String[]
                {"id", "(case when coefficient = 0 then 1 else coefficient end) as coefficient","receivetime", "personid"});
        DataSet doneTaskDs = TaskHistoryRepository.getInstance()
                .getTaskHistoryDataSet("id,coefficient,receivetime,completetime,personid",
                        new QFilter[]{qFilterDone}, null)
                .select(new String[]{"id", "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                        "receivetime", "completetime", "personid"});

        // 待处理任务统计接单数
        if (waitingTaskDs != null) {
            try {
                for (Row row : waitingTaskDs) {
                    Long personId = row.getLong("personid");
                    // An entry is fetched or created for each row's person and put back after the
                    // row, so one person's open and done tasks add into the same UserTaskSituaton.
                    UserTaskSituaton userTaskSituaton = userTaskSituatonMap.get(personId);
                    if (userTaskSituaton == null) {
                        userTaskSituaton = new UserTaskSituaton(personId);
                    }

                    Date receivetime = row.getDate("receivetime");
                    // Only a receive time strictly after the truncated start of the current period
                    // counts as current. A null time or one from the previous period's start falls
                    // into the previous period's total; older open tasks count in neither.
                    if (receivetime != null && receivetime.compareTo(currStartDate) > 0) {
                        userTaskSituaton.setCurrReceiveNum(userTaskSituaton.getCurrReceiveNum() + row.getInteger(
                                "coefficient"));
                    } else if (receivetime == null || receivetime.compareTo(lastStartDate) >= 0) {
                        userTaskSituaton.setLastReceiveNum(userTaskSituaton.getLastReceiveNum() + row.getInteger(
                                "coefficient"));
                    }

                    userTaskSituatonMap.put(personId, userTaskSituaton);
                }
            } finally {
                // Closing in finally releases the DataSet even when reading a row throws.
                waitingTaskDs.close();
            }
        }

        if (doneTaskDs != null) {
            try {
                // 已办任务统计接单数、完成数
                for (Row row : doneTaskDs) {
                    Long personId = row.getLong("personid");
                    UserTaskSituaton userTaskSituaton = userTaskSituatonMap.get(personId);
                    if (userTaskSituaton == null) {
                        userTaskSituaton = new UserTaskSituaton(personId);
                    }

                    Date receivetime = row.getDate("receivetime"), completetime = row.getDate("completetime");
                    // Receipts from history use the same split as open tasks, so the receive count
                    // covers tasks received this period whether they are open or already done.
                    if (receivetime != null && receivetime.compareTo(currStartDate) > 0) {
                        userTaskSituaton.setCurrReceiveNum(userTaskSituaton.getCurrReceiveNum() + row.getInteger(
                                "coefficient"));
                    } else if (receivetime == null || receivetime.compareTo(lastStartDate) >= 0) {
                        userTaskSituaton.setLastReceiveNum(userTaskSituaton.getLastReceiveNum() + row.getInteger(
                                "coefficient"));
                    }

                    // Completion is split by completetime alone. A time after the current start
                    // counts as current done; anything else, a null time included, counts as
                    // previous done with no lower bound checked in this loop.
                    if (completetime != null && completetime.compareTo(currStartDate) > 0) {
                        userTaskSituaton.setCurrDoneNum(userTaskSituaton.getCurrDoneNum() + row.getInteger(
                                "coefficient"));
                    } else {
                        userTaskSituaton.setLastDoneNum(userTaskSituaton.getLastDoneNum() + row.getInteger(
                                "coefficient"));
                    }

                    userTaskSituatonMap.put(personId, userTaskSituaton);
                }
            } finally {
                doneTaskDs.close();
            }
        }

        // 设置接单总数及比率
        this.showReceiveSituation(userTaskSituatonMap, userIdList);

        // 增加处理完成率
        userTaskSituatonMap.values().forEach(userTaskSituaton -> {
            // Completion rate is done divided by received, rounded half up to two places. For
            // example, 3 done of 4 received gives 0.75, and 5 done of 4 gives 1.25. If either
            // count is 0 the rate is 0 and no division happens.
            if (userTaskSituaton.getCurrReceiveNum() == 0 || userTaskSituaton.getCurrDoneNum() == 0) {
                userTaskSituaton.setCurrEfficiency(BigDecimal.ZERO);
            } else {
                userTaskSituaton.setCurrEfficiency(new BigDecimal(userTaskSituaton.getCurrDoneNum()).divide(
                        new BigDecimal(userTaskSituaton.getCurrReceiveNum()), 2, BigDecimal.ROUND_HALF_UP));
            }

            // The previous period's rate follows the same rule with the previous counts.
            if (userTaskSituaton.getLastReceiveNum() == 0 || userTaskSituaton.getLastDoneNum() == 0) {
                userTaskSituaton.setLastEfficiency(BigDecimal.ZERO);
            } else {
                userTaskSituaton.setLastEfficiency(new BigDecimal(userTaskSituaton.getLastDoneNum()).divide(
                        new BigDecimal(userTaskSituaton.getLastReceiveNum()), 2, BigDecimal.ROUND_HALF_UP));
            }
        });

        // 设置完成总数及比率
        this.showDoneSituation(userTaskSituatonMap, userIdList);

        // 设置完成率及比率
        this.showEfficiencySituation(userTaskSituatonMap, userIdList);
    }

    /**
     * Shows the current user's receive count, its change against the previous period with an up or
     * down arrow, and the user's top percentage among ranked people. A user with no map entry gets
     * 0, "--", no arrows and 0%.
     */
    private void showReceiveSituation(Map<Long, UserTaskSituaton> userTaskSituatonMap, List<Long> userIdList) {
        BigDecimal top;
        int totalPersonNum, rankSeq = 1;
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        UserTaskSituaton userTaskSituaton = userTaskSituatonMap.get(currUserId);
        if (userTaskSituaton == null) {
            // 未处理任何任务
            ControlUtil.setLabelText(this.getView(), LBLCURRRECEIVENUM, "0");
            ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO, "--");
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPRECEIVE, VECTORAPDOWNRECEIVE});
            ControlUtil.setLabelText(this.getView(), LBLCURRRECEIVETOP, "0%");
            return;
        }

        ControlUtil.setLabelText(this.getView(), LBLCURRRECEIVENUM,
                userTaskSituaton.getCurrReceiveNum() + "");
        // Equal counts hide both arrows and show "--". The rise and drop branches each show one
        // arrow and hide the other.
        if (userTaskSituaton.getCurrReceiveNum() == userTaskSituaton.getLastReceiveNum()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPRECEIVE, VECTORAPDOWNRECEIVE});
            ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO, "--");
        } else if (userTaskSituaton.getCurrReceiveNum() > userTaskSituaton.getLastReceiveNum()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPUPRECEIVE});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPDOWNRECEIVE});
            // A rise from no previous receipts is shown as a flat 100% rather than dividing by
            // zero.
            if (userTaskSituaton.getLastReceiveNum() == 0) {
                ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO, "100%");
            } else {
                // The ratio shown is the rise as a percentage of the previous count. For example,
                // current 15 and previous 10 gives "50.00%".
                BigDecimal receiveRatio = new BigDecimal(userTaskSituaton.getCurrReceiveNum() - userTaskSituaton.getLastReceiveNum()).multiply(
                        new BigDecimal("100")).divide(new BigDecimal(userTaskSituaton.getLastReceiveNum()), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO, receiveRatio + "%");
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPDOWNRECEIVE});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPRECEIVE});
            // A drop to zero shows -100% without dividing.
            if (userTaskSituaton.getCurrReceiveNum() == 0) {
                ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO,
                        "-100%");
            } else {
                // For a drop, current 9 and previous 10 gives "-10.00%". The previous count is at
                // least 1 here because it exceeds the current one.
                BigDecimal receiveRatio = new BigDecimal(userTaskSituaton.getLastReceiveNum() - userTaskSituaton.getCurrReceiveNum()).multiply(
                        new BigDecimal("100")).divide(new BigDecimal(userTaskSituaton.getLastReceiveNum()), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLRECEIVERATIO, "-" + receiveRatio + "%");
            }
        }

        // 排名
        if (userTaskSituaton.getCurrReceiveNum() == 0) {
            // With nothing received this period the user is not ranked and 0% is shown.
            ControlUtil.setLabelText(this.getView(), LBLCURRRECEIVETOP, "0%");
            return;
        }

        // 排序
        List<UserTaskSituaton> sortList = userTaskSituatonMap.values().stream().sorted(
                (o1, o2) -> o2.getCurrReceiveNum() - o1.getCurrReceiveNum()).collect(Collectors.toList());
        // rankSeq starts at 1 and grows by one for each person sorted ahead of the current user,
        // so it ends as the user's 1-based place. The user is in the list because the map holds
        // their entry. Equal counts have no defined order between them, so a tie can place the
        // user either side of the others.
        for (UserTaskSituaton taskSituaton : sortList) {
            if (taskSituaton.getPersonid() == currUserId) {
                break;
            }

            rankSeq++;
        }

        // 参与排名总人数 默认为用户组中的人数
        if (userIdList == null || userIdList.size() == 0) {
            // 未设置用户组中的人员，则为任务中所有人员
            totalPersonNum = sortList.size();
        } else {
            // The group's member count is the ranking total when the list has members. Otherwise
            // everyone in the map is counted, which includes the current user, so the total is at
            // least 1.
            totalPersonNum = userIdList.size();
        }

        LOGGER.info("totalPersonNumL{}, rankSeq:{}", totalPersonNum, rankSeq);
        // 前百分比
        top = new BigDecimal(totalPersonNum - rankSeq).multiply(new BigDecimal("100")).divide(
                new BigDecimal(totalPersonNum), 0, BigDecimal.ROUND_HALF_UP);
        // The top figure is (total - place) * 100 / total, rounded half up to a whole percent. For
        // example, place 3 of 10 gives 70%, and place 1 of 10 gives 90%.
        ControlUtil.setLabelText(this.getView(), LBLCURRRECEIVETOP, top + "%");
    }

    /**
     * Applies the receive rules to done counts: label, change against the previous period, and
     * ranking by current done count. A rise from 8 to 12 shows 50.00%, and a fall from 8 to 6
     * shows -25.00%.
     */
    private void showDoneSituation(Map<Long, UserTaskSituaton> userTaskSituatonMap, List<Long> userIdList) {
        BigDecimal top;
        int totalPersonNum, rankSeq = 1;
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        UserTaskSituaton userTaskSituaton = userTaskSituatonMap.get(currUserId);
        if (userTaskSituaton == null) {
            // 未处理任何任务
            ControlUtil.setLabelText(this.getView(), LBLCURRDONENUM, "0");
            ControlUtil.setLabelText(this.getView(), LBLDONERATIO, "--");
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPDONE, VECTORAPDOWNDONE});
            ControlUtil.setLabelText(this.getView(), LBLCURRDONETOP, "0%");
            return;
        }

        ControlUtil.setLabelText(this.getView(), LBLCURRDONENUM, userTaskSituaton.getCurrDoneNum() + "");
        if (userTaskSituaton.getCurrDoneNum() == userTaskSituaton.getLastDoneNum()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPDONE, VECTORAPDOWNDONE});
            ControlUtil.setLabelText(this.getView(), LBLDONERATIO, "--");
        } else if (userTaskSituaton.getCurrDoneNum() > userTaskSituaton.getLastDoneNum()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPUPDONE});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPDOWNDONE});
            // When nothing was done in the previous period, any current completion shows as 100%.
            if (userTaskSituaton.getLastDoneNum() == 0) {
                ControlUtil.setLabelText(this.getView(), LBLDONERATIO, "100%");
            } else {
                BigDecimal doneratio = new BigDecimal(userTaskSituaton.getCurrDoneNum() - userTaskSituaton.getLastDoneNum()).multiply(
                        new BigDecimal("100")).divide(new BigDecimal(userTaskSituaton.getLastDoneNum()), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLDONERATIO, doneratio + "%");
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPDOWNDONE});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPDONE});
            if (userTaskSituaton.getCurrDoneNum() == 0) {
                // Falling to zero completions shows -100%.
                ControlUtil.setLabelText(this.getView(), LBLDONERATIO, "-100%");
            } else {
                BigDecimal doneratio = new BigDecimal(userTaskSituaton.getLastDoneNum() - userTaskSituaton.getCurrDoneNum()).multiply(
                        new BigDecimal("100")).divide(new BigDecimal(userTaskSituaton.getLastDoneNum()), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLDONERATIO, "-" + doneratio + "%");
            }
        }

        if (userTaskSituaton.getCurrDoneNum() == 0) {
            // Nothing done this period skips the ranking and shows 0%.
            ControlUtil.setLabelText(this.getView(), LBLCURRDONETOP, "0%");
            return;
        }
        // 排名
        // 排序
        List<UserTaskSituaton> sortList = userTaskSituatonMap.values().stream().sorted(
                (o1, o2) -> o2.getCurrDoneNum() - o1.getCurrDoneNum()).collect(Collectors.toList());
        // Ranking sorts by current done count, highest first; place and total follow the same
        // rules as for receipts.
        for (UserTaskSituaton taskSituaton : sortList) {
            if (taskSituaton.getPersonid() == currUserId) {
                break;
            }

            rankSeq++;
        }

        // 参与排名总人数 默认为用户组中的人数
        if (userIdList == null || userIdList.size() == 0) {
            // 未设置用户组中的人员，则为任务中所有人员
            totalPersonNum = sortList.size();
        } else {
            totalPersonNum = userIdList.size();
        }

        LOGGER.info("totalPersonNumL{}, rankSeq:{}", totalPersonNum, rankSeq);
        // 前百分比
        top = new BigDecimal(totalPersonNum - rankSeq).multiply(new BigDecimal("100")).divide(
                new BigDecimal(totalPersonNum), 0, BigDecimal.ROUND_HALF_UP);
        // For example, 5 members with the user in place 2 gives 3 * 100 / 5 = 60%.
        ControlUtil.setLabelText(this.getView(), LBLCURRDONETOP, top + "%");
    }

    /**
     * Shows the completion rate set in queryAndShowData and compares it with the previous period's
     * rate as a relative change, not as a difference of points. For example, 0.90 against 0.60
     * shows 50.00%, and 0.60 against 0.80 shows -25.00%.
     */
    private void showEfficiencySituation(Map<Long, UserTaskSituaton> userTaskSituatonMap, List<Long> userIdList) {
        BigDecimal top;
        int totalPersonNum, rankSeq = 1;
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        UserTaskSituaton userTaskSituaton = userTaskSituatonMap.get(currUserId);
        if (userTaskSituaton == null) {
            // 未处理任何任务
            ControlUtil.setLabelText(this.getView(), LBLCURREFFICIENCY, "0");
            ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO, "--");
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPEFFICIENCY, VECTORAPDOWNEFFICIENCY});
            ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYTOP, "0%");
            return;
        }

        // The rate is printed as the BigDecimal itself, such as 0.75, or 0 when it was set to
        // zero.
        ControlUtil.setLabelText(this.getView(), LBLCURREFFICIENCY,
                userTaskSituaton.getCurrEfficiency() + "");
        // The arrow and the ratio both compare the completion rates of the two periods.
        if (userTaskSituaton.getCurrEfficiency().compareTo(userTaskSituaton.getLastEfficiency()) == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPEFFICIENCY, VECTORAPDOWNEFFICIENCY});
            ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO, "--");
        } else if (userTaskSituaton.getCurrEfficiency().compareTo(userTaskSituaton.getLastEfficiency()) > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPUPEFFICIENCY});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPDOWNEFFICIENCY});
            // signum tests for zero whatever the scale, so a rate held as 0.00 is also treated as
            // no previous rate and shows 100%.
            if (userTaskSituaton.getLastEfficiency().signum() == 0) {
                ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO, "100%");
            } else {
                BigDecimal doneratio = userTaskSituaton.getCurrEfficiency().subtract(userTaskSituaton.getLastEfficiency()).multiply(
                        new BigDecimal("100")).divide(userTaskSituaton.getLastEfficiency(), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO, doneratio + "%");
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{VECTORAPDOWNEFFICIENCY});
            this.getView().setVisible(Boolean.FALSE, new String[]{VECTORAPUPEFFICIENCY});
            // A current rate of zero against a higher previous rate shows -100%.
            if (userTaskSituaton.getCurrEfficiency().signum() == 0) {
                ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO,
                        "-100%");
            } else {
                BigDecimal doneratio = userTaskSituaton.getLastEfficiency().subtract(userTaskSituaton.getCurrEfficiency()).multiply(
                        new BigDecimal("100")).divide(userTaskSituaton.getLastEfficiency(), 2,
                        BigDecimal.ROUND_HALF_UP);
                ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYRATIO, "-" + doneratio + "%");
            }
        }

        // 排名
        if (BigDecimal.ZERO.compareTo(userTaskSituaton.getCurrEfficiency()) == 0) {
            // A zero rate skips the ranking; compareTo matches 0 and 0.00 alike.
            ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYTOP, "0%");
            return;
        }

        // 排序
        List<UserTaskSituaton> sortList = userTaskSituatonMap.values().stream().sorted(
                (o1, o2) -> o2.getCurrEfficiency().compareTo(o1.getCurrEfficiency())).collect(Collectors.toList());
        // Users are ordered by current rate, highest first. People with a zero rate are still in
        // the list and count as places below the user.
        for (UserTaskSituaton taskSituaton : sortList) {
            if (taskSituaton.getPersonid() == currUserId) { // id相同则表示排名
                break;
            }

            rankSeq++;
        }

        // 参与排名总人数 默认为用户组中的人数
        if (userIdList == null || userIdList.size() == 0) {
            // 未设置用户组中的人员，则为任务中所有人员
            totalPersonNum = sortList.size();
        } else {
            // The total follows the same member-count rule as the other two rankings.
            totalPersonNum = userIdList.size();
        }

        LOGGER.info("totalPersonNumL{}, rankSeq:{}", totalPersonNum, rankSeq);
        // 前百分比
        top = new BigDecimal(totalPersonNum - rankSeq).multiply(new BigDecimal("100")).divide(
                new BigDecimal(totalPersonNum), 0, BigDecimal.ROUND_HALF_UP);
        // For example, 4 members with the user in place 1 gives 3 * 100 / 4 = 75%.
        ControlUtil.setLabelText(this.getView(), LBLEFFICIENCYTOP, top + "%");
    }

}
