package kd.ssc.hstc.business.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.util.DateUtils;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * The figures of the workbench cards, counted on the tasks in progress (task_task) and the
 * finished tasks (task_taskhistory) of a service centre.
 */
public class TaskIndexDataService {

    private static final String TASK = "task_task";
    private static final String TASK_HISTORY = "task_taskhistory";

    private static final TaskIndexDataService INSTANCE = new TaskIndexDataService();

    public static TaskIndexDataService getInstance() {
        return INSTANCE;
    }

    /**
     * Finished tasks of the centre completed from the start of the start's day to the end of the
     * end's day.
     */
    public static QFilter getTaskHistoryQFilter(long sscid, Date startDate, Date endDate) {
        QFilter qFilter = new QFilter("sscid", "=", sscid);
        qFilter.and(new QFilter("completetime", ">=", DateUtils.truncateDate(startDate)));
        qFilter.and(new QFilter("completetime", "<", DateUtils.addDay(DateUtils.truncateDate(endDate), 1)));
        return qFilter;
    }

    /**
     * Finished tasks of the centre completed from the start to the end, both exact times.
     */
    public static QFilter getTaskHistoryQFilterNoTruncate(long sscid, Date startDate, Date endDate) {
        QFilter qFilter = new QFilter("sscid", "=", sscid);
        qFilter.and(new QFilter("completetime", ">=", startDate));
        qFilter.and(new QFilter("completetime", "<=", endDate));
        return qFilter;
    }

    /**
     * Tasks in progress of the centre.
     */
    public static QFilter getTaskQFilter(long sscid) {
        return new QFilter("sscid", "=", sscid);
    }

    /**
     * The finished tasks whose time efficiency the chart shows: those of the centre completed in
     * the days from start to end.
     */
    public static QFilter getTaskefficiencyQFilter(Date startDate, Date endDate, Long sscId) {
        return getTaskHistoryQFilter(sscId, startDate, endDate);
    }

    /**
     * Whose tasks a card shows: those of the chosen group; with no group (-1) in the leader view
     * every group for an admin (null) and otherwise the groups the user leads, never group 0;
     * with no group in any other view the current user's own tasks.
     */
    public static QFilter getUserQFilter(long sscid, long usergroupId, boolean isLeader, boolean isSysAdminAndAllRight) {
        if (usergroupId != -1) {
            return new QFilter("usergroup", "=", usergroupId);
        }
        if (!isLeader) {
            return new QFilter("personid", "=", RequestContext.get().getCurrUserId());
        }
        if (isSysAdminAndAllRight) {
            return null;
        }
        QFilter qFilter = new QFilter("usergroup", "!=", 0L);
        Set<Long> manageGroups = UserGroupService.getManageGroup(String.valueOf(sscid),
                String.valueOf(RequestContext.get().getCurrUserId()));
        if (ObjectUtils.isNotEmpty(manageGroups)) {
            qFilter.and(new QFilter("usergroup", "in", manageGroups));
        }
        return qFilter;
    }

    /**
     * Finished tasks under the filter, of the groups the leader view shows, as a data set of
     * coefficient, completetime, costwaittime and personid in completion order.
     */
    public DataSet getTaskefficiencyDSet(QFilter qFilter, Long sscId, Long usergroupId, boolean isSysAdminAndAllRight) {
        return taskefficiencyDSet(qFilter, getUserQFilter(sscId, usergroupId, true, isSysAdminAndAllRight));
    }

    /**
     * Finished tasks under the filter that the user handled, as the data set above.
     */
    public DataSet getTaskefficiencyDSet(QFilter qFilter, Long userId) {
        return taskefficiencyDSet(qFilter, new QFilter("personid", "=", userId));
    }

    private DataSet taskefficiencyDSet(QFilter qFilter, QFilter userFilter) {
        return QueryServiceHelper.queryDataSet(TaskIndexDataService.class.getName(), TASK_HISTORY,
                "coefficient,completetime,costwaittime,personid", new QFilter[]{qFilter, userFilter}, "completetime asc");
    }

    /**
     * A round axis maximum (a multiple of 5) not below the value, e.g. 0 and 3 give 5, 12 gives
     * 15, 50 stays, 51 gives 100; never 0.
     */
    public static int getBaseYMaxValue(int maxValue) {
        int step = 5;
        while (maxValue > step * 10) {
            step *= 10;
        }
        return Math.max(1, (maxValue + step - 1) / step) * step;
    }

    /**
     * A round axis maximum not below the value: below 10 the next half (1.75 gives 2.0, 2.5
     * stays), from 10 as for whole numbers; never 0.
     */
    public static BigDecimal getBaseYMaxValue(BigDecimal maxValue) {
        if (maxValue == null || maxValue.compareTo(BigDecimal.TEN) < 0) {
            BigDecimal halves = maxValue == null ? BigDecimal.ZERO : maxValue.multiply(new BigDecimal(2)).setScale(0, RoundingMode.CEILING);
            return halves.max(BigDecimal.ONE).divide(new BigDecimal(2), 1, RoundingMode.UNNECESSARY);
        }
        return new BigDecimal(getBaseYMaxValue(maxValue.setScale(0, RoundingMode.CEILING).intValue()));
    }

    /**
     * The supervisor's counters of the centre for the groups the leader view shows (quality
     * samples left out): "tobeassigned" tasks in the to-be-distributed pool, "expire" overdue
     * tasks in progress, "today_receivecomplete" tasks completed today.
     */
    public static Map<String, Long> getIndexData(long sscId, String usergroupId, boolean isSysAdminAndAllRight) {
        Map<String, Long> data = new HashMap<>();
        data.put("tobeassigned", (long) count(TASK, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue())));
        data.put("expire", (long) count(TASK, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()),
                new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue())));
        Date today = DateUtils.getTodayTruncate();
        data.put("today_receivecomplete", (long) count(TASK_HISTORY, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                getTaskHistoryQFilter(sscId, today, today)));
        return data;
    }

    /**
     * Tasks of the centre, in any pool, whose distribution failed.
     */
    public static int getTaskNumAssignError(long sscId, String usergroupId, boolean isSysAdminAndAllRight) {
        return count(TASK, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                new QFilter("state", "=", TaskStateEnum.DIS_EXCEPTION.getValue()));
    }

    /**
     * Tasks of the centre in progress that wait to be handled.
     */
    public static int getTaskNumWaitdeal(long sscId, String usergroupId, boolean isSysAdminAndAllRight) {
        return count(TASK, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()),
                new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue()));
    }

    /**
     * Tasks of the centre in progress that are paused.
     */
    public static int getTaskNumPending(long sscId, String usergroupId, boolean isSysAdminAndAllRight) {
        return count(TASK, adminFilter(sscId, usergroupId, isSysAdminAndAllRight),
                new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()),
                new QFilter("state", "=", TaskStateEnum.PAUSE.getValue()));
    }

    /**
     * The user's counters in the centre: "sale_myprocess" tasks in progress, "sale_pause" paused,
     * "sale_expirestate" overdue, "sale_complet" completed today.
     */
    public static Map<String, Integer> getSaleIndexData(long userId, long sscId) {
        QFilter mine = new QFilter("personid", "=", userId);
        QFilter processing = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter ssc = new QFilter("sscid", "=", sscId);
        Map<String, Integer> data = new HashMap<>();
        data.put("sale_myprocess", count(TASK, ssc, mine, processing));
        data.put("sale_pause", count(TASK, ssc, mine, processing,
                new QFilter("state", "=", TaskStateEnum.PAUSE.getValue())));
        data.put("sale_expirestate", count(TASK, ssc, mine, processing,
                new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue())));
        Date today = DateUtils.getTodayTruncate();
        data.put("sale_complet", count(TASK_HISTORY, mine, getTaskHistoryQFilter(sscId, today, today)));
        return data;
    }

    private static QFilter adminFilter(long sscId, String usergroupId, boolean isSysAdminAndAllRight) {
        QFilter qFilter = new QFilter("sscid", "=", sscId);
        qFilter.and(new QFilter("qualitysamplelibrary", "=", 0L));
        QFilter userFilter = getUserQFilter(sscId, Long.parseLong(usergroupId), true, isSysAdminAndAllRight);
        if (userFilter != null) {
            qFilter.and(userFilter);
        }
        return qFilter;
    }

    private static int count(String entity, QFilter... filters) {
        return QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).size();
    }
}
