package kd.ssc.hstc.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.util.DateUtils;

/**
 * Queries of the task tables: task_task holds the tasks in progress, task_taskhistory the finished ones.
 */
public class TaskService {

    private static final TaskService INSTANCE = new TaskService();

    public static TaskService getInstance() {
        return INSTANCE;
    }

    private static String taskEntity(boolean processing) {
        return processing ? "task_task" : "task_taskhistory";
    }

    /**
     * Flat rows of the tasks in progress (processing true) or of the finished tasks; never null.
     */
    public DynamicObjectCollection queryTaskData(QFilter[] filters, String selectFields, boolean processing) {
        return QueryServiceHelper.query(taskEntity(processing), selectFields, filters);
    }

    /**
     * Tasks in progress (task_task) with the selected fields; never null.
     */
    public DynamicObject[] queryTask(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(taskEntity(true), selectFields, filters);
    }

    /**
     * Finished tasks (task_taskhistory) with the selected fields; never null.
     */
    public DynamicObject[] queryTaskHistory(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(taskEntity(false), selectFields, filters);
    }

    /**
     * One flat task row, or null (also for no id).
     */
    public DynamicObject getTaskById(String selectFields, Long taskId, boolean processing) {
        return taskId == null ? null : QueryServiceHelper.queryOne(taskEntity(processing), selectFields,
                new QFilter[]{new QFilter("id", "=", taskId)});
    }

    public DynamicObject queryTaskById(String selectFields, long taskId, boolean processing) {
        return getTaskById(selectFields, taskId, processing);
    }

    /**
     * One task row as loaded data (the selected fields, references as rows), which may be changed
     * and saved; null when there is none.
     */
    public DynamicObject queryTaskData(long taskId, String selectFields, boolean processing) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskEntity(processing), selectFields,
                new QFilter[]{new QFilter("id", "=", taskId)});
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * The finished task with that id, or else the one that the task in progress of that id became;
     * a flat row, or null.
     */
    public DynamicObject getTaskHistory(long taskId, String selectFields) {
        DynamicObject history = getTaskById(selectFields, taskId, false);
        return history != null ? history : QueryServiceHelper.queryOne(taskEntity(false), selectFields,
                new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
    }

    /**
     * Flat rows of the tasks in progress under the filters, in that order; never null.
     */
    public DynamicObjectCollection queryCollTask(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(TaskService.class.getName(), taskEntity(true), selectFields, filters, orderBy);
    }

    /**
     * The task with the workflow's business key (its bill) and the bill type's external system.
     */
    public DynamicObject queryTaskDataForRealBill(long taskId, boolean processing) {
        return getTaskById("id,billid,procinstid,billtype.externalerp.number", taskId, processing);
    }

    /**
     * The id of the task's bill as the workflow knows it (its business key), or null.
     */
    public String queryRealBillId(Long taskId, boolean processing) {
        DynamicObject task = queryTaskDataForRealBill(taskId, processing);
        return task == null ? null : queryRealBillId(task);
    }

    public String queryRealBillId(DynamicObject task) {
        return task.getString("billid");
    }

    /**
     * Whether the current user handles the task (in progress, or else finished: by its id or the
     * id it had in progress); false when there is no such task.
     */
    public boolean checkIfForCurrentPerson(long taskId) {
        DynamicObject task = getTaskById("personid", taskId, true);
        if (task == null) {
            task = getTaskHistory(taskId, "personid");
        }
        return task != null && task.getLong("personid") == RequestContext.get().getCurrUserId();
    }

    /**
     * Whether the task in progress has been ended by its business (state terminated) while open.
     */
    public boolean isCancelState(Long taskId) {
        DynamicObject task = getTaskById("state", taskId, true);
        return task != null && TaskStateEnum.TERMINATED.getValue().equals(task.getString("state"));
    }

    /**
     * Ends a task in progress: it takes that state, the completed pool and its completion time and
     * moves from task_task to task_taskhistory (sourcetaskid: its id). Returns the finished task,
     * or null when the task is not in progress.
     */
    public DynamicObject finishTask(long taskId, String state) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntity(true));
        if (task == null) {
            return null;
        }
        DynamicObject history = new DynamicObject(taskEntity(false));
        task.getDynamicObjectType().getProperties().forEach(p -> history.set(p.getName(), task.get(p.getName())));
        history.set("id", null);
        history.set("sourcetaskid", taskId);
        history.set("state", state);
        history.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
        history.set("completetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taskEntity(true)), new Object[]{taskId});
        return history;
    }

    /**
     * The whole task row (references loaded) that the approval page is opened with, or null.
     */
    public DynamicObject queryTaskDataForShowTaskApprove(Long taskId, boolean processing) {
        return BusinessDataServiceHelper.loadSingle(taskId, taskEntity(processing));
    }

    /**
     * The tasks in progress among those ids whose handler is no longer the current user (value
     * false); empty when all are the user's.
     */
    public Map<Long, Boolean> checkIfForCurrentPerson(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject task : queryTaskData(new QFilter[]{new QFilter("id", "in", taskIds)}, "id,personid", true)) {
            if (task.getLong("personid") != userId) {
                result.put(task.getLong("id"), Boolean.FALSE);
            }
        }
        return result;
    }

    /**
     * Whether all the tasks are still in progress in a state they may be handled in (waiting or
     * paused); if not, says so on the page.
     */
    public boolean opValidateTaskIsHandlingState(IFormView view, List<Long> taskIds) {
        long handling = queryTaskData(new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("state", "in", TaskStateEnum.getHandleDoingState())}, "id", true).size();
        if (handling < new HashSet<>(taskIds).size()) {
            view.showTipNotification(ResManager.loadKDString("任务已处理或已不存在，请刷新任务列表。",
                    "TaskService_0", "ssc-hstc-formplugin"));
            return false;
        }
        return true;
    }

    private static int countMine(long sscId, String key) {
        return TaskIndexDataService.getSaleIndexData(RequestContext.get().getCurrUserId(), sscId).get(key);
    }

    /**
     * The current user's tasks in progress in the centre.
     */
    public int countTaskWaitdeal(long sscId) {
        return countMine(sscId, "sale_myprocess");
    }

    /**
     * The current user's paused tasks in the centre.
     */
    public int countTaskPending(long sscId) {
        return countMine(sscId, "sale_pause");
    }

    /**
     * The current user's overdue tasks in progress in the centre.
     */
    public int countTaskOuttime(long sscId) {
        return countMine(sscId, "sale_expirestate");
    }

    /**
     * The current user's tasks of the centre completed today.
     */
    public int countTaskTodaydone(long sscId) {
        return countMine(sscId, "sale_complet");
    }

    /**
     * The current user's tasks of the centre completed on the last working day (Monday to Friday)
     * before today.
     */
    public int countTaskLastdaydone(long sscId) {
        Date day = DateUtils.addDay(DateUtils.getTodayTruncate(), -1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        while (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        day = calendar.getTime();
        return queryTaskData(new QFilter[]{TaskIndexDataService.getTaskHistoryQFilter(sscId, day, day),
                new QFilter("personid", "=", RequestContext.get().getCurrUserId())}, "id", false).size();
    }

    /**
     * The finished tasks under the filter by bill type (item1 its name), with their average cost
     * time in hours (item2, a missing or zero cost time counts as 0.02 as in the efficiency
     * chart), the longest first. The leader view and the own view measure alike.
     */
    @SuppressWarnings("unchecked")
    public Tuple<String, BigDecimal>[] queryCostTimeByBillType(QFilter qFilter, boolean ifShowLeaderHomePage) {
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject task : queryTaskData(new QFilter[]{qFilter}, "billtype.name as billtypename,costwaittime", false)) {
            Object cost = task.get("costwaittime");
            BigDecimal hours = cost == null || new BigDecimal(cost.toString()).signum() == 0
                    ? new BigDecimal("0.02") : new BigDecimal(cost.toString());
            BigDecimal[] sum = sums.computeIfAbsent(task.getString("billtypename"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(hours);
            sum[1] = sum[1].add(BigDecimal.ONE);
        }
        return sums.entrySet().stream()
                .map(e -> Tuple.create(e.getKey(), e.getValue()[0].divide(e.getValue()[1], 2, RoundingMode.HALF_UP)))
                .sorted((a, b) -> b.item2.compareTo(a.item2)).toArray(Tuple[]::new);
    }

    /**
     * Each participant (user row of id and name; without participants everyone with finished
     * tasks) with the amount of finished tasks under the filters (sum of coefficients, 0 counting
     * as 1), the largest first when desc.
     */
    public List<Tuple<DynamicObject, BigDecimal>> queryRankTaskAmount(QFilter[] filters, boolean desc, List<Long> userIds) {
        Map<Long, BigDecimal[]> sums = sumByPerson(filters, userIds);
        userIds.forEach(userId -> sums.putIfAbsent(userId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO}));
        return rank(sums, sum -> sum[0], desc);
    }

    /**
     * Each participant with finished tasks under the filters (without participants everyone), with
     * the hours of wait time per task amount (a missing or zero wait time counting as 0.02, a
     * coefficient of 0 as 1), the largest first when desc. The leader view and the own view
     * measure alike.
     */
    public List<Tuple<DynamicObject, BigDecimal>> queryRankTaskEfficiency(QFilter[] filters, boolean desc, boolean ifShowForLeader,
                                                                       List<Long> userIds) {
        return rank(sumByPerson(filters, userIds), sum -> sum[1].divide(sum[0], 2, RoundingMode.HALF_UP), desc);
    }

    /**
     * Per person: the task amount and the wait time of the finished tasks.
     */
    private Map<Long, BigDecimal[]> sumByPerson(QFilter[] filters, List<Long> userIds) {
        Map<Long, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject task : queryTaskData(filters, "personid,coefficient,costwaittime", false)) {
            long personId = task.getLong("personid");
            if (!userIds.isEmpty() && !userIds.contains(personId)) {
                continue;
            }
            BigDecimal coefficient = decimal(task.get("coefficient"));
            BigDecimal cost = decimal(task.get("costwaittime"));
            BigDecimal[] sum = sums.computeIfAbsent(personId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(coefficient.signum() == 0 ? BigDecimal.ONE : coefficient);
            sum[1] = sum[1].add(cost.signum() == 0 ? new BigDecimal("0.02") : cost);
        }
        return sums;
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static List<Tuple<DynamicObject, BigDecimal>> rank(Map<Long, BigDecimal[]> sums,
                                                              Function<BigDecimal[], BigDecimal> measure, boolean desc) {
        Map<Long, DynamicObject> users = new HashMap<>();
        QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", sums.keySet())})
                .forEach(user -> users.put(user.getLong("id"), user));
        List<Tuple<DynamicObject, BigDecimal>> result = new ArrayList<>();
        sums.forEach((userId, sum) -> {
            DynamicObject user = users.get(userId);
            if (user == null) {
                user = new DynamicObject("bos_user");
                user.set("id", userId);
            }
            result.add(Tuple.create(user, measure.apply(sum)));
        });
        result.sort((a, b) -> desc ? b.item2.compareTo(a.item2) : a.item2.compareTo(b.item2));
        return result;
    }
}
