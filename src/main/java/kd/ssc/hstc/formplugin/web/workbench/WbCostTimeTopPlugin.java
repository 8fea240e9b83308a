/*
 * Fills a top-five card of cost time per bill type for the selected period tab: today, this week,
 * or otherwise the current month up to now. loadAndSetTopInfo runs on form creation and on each
 * tab switch. It builds a task-history filter from the base class's page-cache context and asks
 * TaskService for name and time pairs. It then writes those pairs into five numbered rows, each a
 * flex panel holding a progress bar and two labels, and hides rows without data.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.business.task.UserGroupService;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;
import kd.ssc.hstc.util.ObjectUtils;

public class WbCostTimeTopPlugin extends WbCardCommonPlugin implements TabSelectListener {
    private static final String TAB = "tab";
    private static final String TODAY = "today";
    private static final String THISWEEK = "thisweek";
    private static final String FLEXTOP = "flextop";
    private static final String PROGRESSBAR = "progressbar";
    private static final String TASKTYPE = "tasktype";
    private static final String LBLCOSTTIME = "lblcosttime";

    /**
     * Number of numbered row sets (flextop, progressbar, tasktype and lblcosttime with suffixes 1
     * to 5) the card uses.
     */
    private static final int TOPNUM = 5;

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        loadAndSetTopInfo(getUnitType());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        loadAndSetTopInfo(getUnitType());
    }

    private String getUnitType() {
        Tab tab = this.getControl(TAB);
        return tab.getCurrentTab();
    }


    private void loadAndSetTopInfo(String currentTab) {
        Date startDate;
        // The range always ends now; only the start moves with the tab.
        Date endDate = new Date();
        if (TODAY.equals(currentTab)) {
            startDate = new Date();
        } else if (THISWEEK.equals(currentTab)) {
            WeekInfo weekInfo = DateUtils.getWeekInfo(new Date());
            startDate = weekInfo.getStartDate();
        } else {
            startDate = DateUtils.getFirstDayOfCurrentMonth();
        }

        long sscid = getSscId();
        QFilter shareCenterFilter = TaskIndexDataService.getTaskHistoryQFilter(sscid, startDate, endDate);
        shareCenterFilter.and(new QFilter("qualitysamplelibrary", "=", 0L));
        // Leader view: a selected group narrows results to that group. With no group, a user who
        // is not an admin with all rights is limited to the groups they manage, if any, and tasks
        // with group 0 are dropped. An admin with all rights sees the whole centre. The personal
        // view filters by the current user.
        if (ifShowLeaderHomePage()) {
            long usergroupId = getUsergroupId();
            if (usergroupId != -1) {
                QFilter groupFilter = new QFilter("usergroup", "=", usergroupId);
                shareCenterFilter.and(groupFilter);
            } else if (!isSysAdminAndAllRight()) {
                String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid), currUserId);
                if (ObjectUtils.isNotEmpty(manageGroupSet)) {
                    shareCenterFilter.and(new QFilter("usergroup", "in", manageGroupSet));
                }
                shareCenterFilter.and(new QFilter("usergroup", "!=", 0L));
            }
        } else {
            shareCenterFilter.and(new QFilter("personid", "=", RequestContext.getOrCreate().getCurrUserId()));
        }

        Tuple<String, BigDecimal>[] tuples = TaskService.getInstance().queryCostTimeByBillType(shareCenterFilter, ifShowLeaderHomePage());

        // With no data, all five rows are hidden and nothing else changes.
        if (ObjectUtils.isEmpty(tuples)) {
            // 没有数据隐藏
            for (int i = 1; i <= TOPNUM; i++) {
                this.getView().setVisible(false, FLEXTOP + i);
            }
            return;
        }

        // The scale reference is the largest time among all returned tuples, widened by
        // getBaseYMaxValue, so bar percentages are relative to that maximum.
        BigDecimal currMaxValue = Collections.max(Stream.of(tuples).map(tuple -> tuple.item2).collect(Collectors.toList()));
        BigDecimal yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);

        int index = 1;
        // Fills at most TOPNUM rows in the order the tuples were returned.
        for (; index <= tuples.length && index <= TOPNUM; index++) {
            String value = tuples[index - 1].item2.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            // Computes the percent of the scale, rounded half-up to hundredths before multiplying
            // by 100; for example, 37.5 against a maximum of 50 gives 0.75 and then 75.
            int percent = tuples[index - 1].item2.divide(yMaxValue, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
            ProgressBar bar = this.getView().getControl(PROGRESSBAR + index);
            bar.setPercent(percent, value);

            ControlUtil.setLabelText(this.getView(), TASKTYPE + index, tuples[index - 1].item1);
            ControlUtil.setLabelText(this.getView(), LBLCOSTTIME + index, value);

            this.getView().setVisible(true, FLEXTOP + index);
        }

        // Hides leftover rows when fewer than five tuples came back, so rows shown for an earlier
        // tab do not stay visible.
        for (; index <= TOPNUM; index++) {
            this.getView().setVisible(false, FLEXTOP + index);
        }
    }


}
