/*
 * Drives a task list page that shows either processing or completed tasks, depending on the
 * "showpooltype" page parameter. All methods share state through the form show parameter's custom
 * params: "showpooltype", "showtasktypes", "showtasktypeid", "showorg" and the quality-judge set.
 * preOpenForm fills the quality-judge set before the page opens, and the later filter,
 * combo-trimming and detail-page methods read it back. Filter and column events narrow the state,
 * expire-state, task-type and organization choices to what fits the pool. Toolbar and hyperlink
 * clicks check selection, current handler and role before acting or opening a detail page.
 */
package kd.ssc.hstc.formplugin.web.common;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.hstc.business.repository.TasktypeRepository;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.common.constant.TaskMappingConstant;
import kd.ssc.hstc.util.ObjectUtils;

public class BizTaskCommonList extends AbstractListPlugin {

    /**
     * Used only by extractedFilter, to log the organization id set it builds.
     */
    private static final Log LOGGER = LogFactory.getLog(BizTaskCommonList.class);
    /**
     * 任务类型质量判断集合的页面参数
     */
    private static final String QUALITYJUDGES = "qualityjudges";

    /**
     * Runs before the page opens, so the quality-judge set is already present when setFilter,
     * filterContainerInit, listColumnCompareTypesSet and openDetailPage read it. A caller that
     * already passes the set skips the query.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // 已传入质量判断时不再重复查询
        if (formShowParameter.getCustomParam(QUALITYJUDGES) != null) {
            return;
        }
        // tasktypeid字段在较多地方会传递，这里统一处理为tasktypeids，只有传递单个的时候才用这个参数
        Long taskTypeId = (Long) formShowParameter.getCustomParam("showtasktypeid");
        List<Long> taskTypeIdList;
        if (taskTypeId != null) {
            taskTypeIdList = new ArrayList(2);
            taskTypeIdList.add(taskTypeId);
        } else {
            taskTypeIdList = (List<Long>) formShowParameter.getCustomParam("showtasktypes");
        }
        // 查出任务类型的质量判断，塞入参数中
        DynamicObjectCollection taskTypeInfos = TasktypeRepository.getInstance().
                queryTasktypeDatas(taskTypeIdList, "qualityjudge");
        // The parameter is set only when the query returns rows, so later readers must handle its
        // absence. Collecting into a Set collapses duplicates: three task types whose judges are
        // "4", "4" and "2" give {"4", "2"}.
        if (ObjectUtils.isNotEmpty(taskTypeInfos)) {
            Set<String> qualityjudges = taskTypeInfos.stream()
                    .map(taskTypeInfo -> taskTypeInfo.getString("qualityjudge"))
                    .collect(Collectors.toSet());
            formShowParameter.setCustomParam(QUALITYJUDGES, qualityjudges);
        }
    }

    /**
     * 初始化时增加默认查询条件。
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Any "showpooltype" other than "completed", including null, keeps the processing pool.
        // The pool filter is appended to the event's existing filters, not substituted for them.
        super.setFilter(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String showPooltype = (String) formShowParameter.getCustomParam("showpooltype");
        String poolType = TaskPoolTypeEnum.PROCESSING.getValue();
        if ("completed".equals(showPooltype)) {
            poolType = TaskPoolTypeEnum.COMPLETE.getValue();
        }
        List<QFilter> listFilter = event.getQFilters();
        QFilter qFilter = TaskCommonService.getInstance().getTaskQFilter(this.getView(), poolType);
        listFilter.add(qFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The same trimming is applied to the common filter columns and to the scheme filter
        // columns, so both filter areas offer identical choices.
        super.filterContainerInit(args);
        String showPooltype = (String) this.getView().getFormShowParameter().getCustomParam("showpooltype");
        // 公共过滤方案条件移除状态过滤
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        resetComboItemWithState(commonFilterColumns, showPooltype);
        // 其他过滤条件项移除状态
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        resetComboItemWithState(schemeFilterColumns, showPooltype);
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Shares extractedFilter with filterContainerBeforeF7Select, so the organization field is
        // limited to the same ids both when the filter is applied and when its F7 selector opens.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQFilters();
        extractedFilter(fieldName, qFilters);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        extractedFilter(name, qfilters);
    }

    /**
     * Acts only on the "orgid.name" field; other field names leave the filter list untouched. Each
     * non-null element of "showorg" goes through toString and Long.parseLong, so a non-numeric
     * entry throws NumberFormatException.
     */
    private void extractedFilter(String name, List<QFilter> qfilters) {
        if ("orgid.name".equals(name)) {
            // 获取上个页面选择的服务组织
            Set<Long> set = new HashSet<>();
            JSONArray orgJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("showorg");
            if (orgJsonArray != null && !orgJsonArray.isEmpty()) {
                for (int i = 0; i < orgJsonArray.size(); i++) {
                    Object orgId = orgJsonArray.get(i);
                    if (orgId != null) {
                        set.add(Long.parseLong(orgId.toString()));
                    }
                }
            }
            LOGGER.info("BizTaskCommonList.extractedFilter orgSet={}", set.toString());
            // The "id in" filter is still added when "showorg" is missing or empty, in which case
            // it carries an empty set.
            qfilters.add(new QFilter("id", "in", set));
        }
    }


    /**
     * 从form中字符串参数中取出集合
     */
    private Set<String> getSet(IFormView view, String key) {
        Set<String> set = new HashSet<>();
        JSONArray jsonArray = (JSONArray) view.getFormShowParameter().getCustomParam(key);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.size(); i++) {
                set.add(jsonArray.get(i).toString());
            }
        }
        return set;
    }

    /**
     * 移除不适合的状态
     */
    private void resetComboItemWithState(List<FilterColumn> filterColumns, String showPoolType) {
        Set<String> taskTypeIDSet = getSet(this.getView(), "showtasktypes");
        Set<String> expireStateSet = ExpireStateEnum.getHandleDoingExpireState();
        Set<String> stateSet = TaskStateEnum.getHandleDoingState();
        // 已完成列表取办结对应的时效状态和状态
        if ("completed".equals(showPoolType)) {
            expireStateSet = ExpireStateEnum.getHandleDoneExpireState();
            // 特殊处理审核岗的返回
            Object qualityjudgeOb = this.getView().getFormShowParameter().getCustomParam(QUALITYJUDGES);
            if (qualityjudgeOb != null) {
                Collection<String> qualityJudges = ObjectUtils.getObjectsFromJSONStr(qualityjudgeOb.toString(), String.class);
                List<String> doneState = TaskStateEnum.getDoneState(qualityJudges);
                stateSet.clear();
                stateSet.addAll(doneState);
            }
        }
        // 单个传入的任务类型作为默认值
        Long taskType = (Long) this.getView().getFormShowParameter().getCustomParam("showtasktypeid");
        // An explicit iterator is used so whole columns can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        FilterColumn filterColumn;
        while (iterator.hasNext()) {
            filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            // 隐藏任务类型
            if ("tasktypeid.name".equals(fieldName)) {
                // The set comes only from "showtasktypes", so a page opened with just
                // "showtasktypeid" has an empty set and loses this column. With two or more ids,
                // for example "11" and "12", only those two options remain, and a single passed id
                // becomes the default.
                if (taskTypeIDSet.size() < 2) {
                    iterator.remove();
                } else {
                    remove(filterColumn, taskTypeIDSet);
                    if (taskType != null) {
                        filterColumn.setDefaultValue(String.valueOf(taskType));
                    }
                }
            }
            // 只有是表单呈现的状态条件项，才需要移除状态
            if ("expirestate".equals(fieldName)) {
                remove(filterColumn, expireStateSet);
            }
            if ("state".equals(fieldName)) {
                remove(filterColumn, stateSet);
            }

        }
    }

    /**
     * 移除多余的comboitem
     */
    public void remove(FilterColumn filterColumn, Set<String> set) {
        List<ComboItem> comboItems = null;
        if (filterColumn instanceof CommonFilterColumn) {
            comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
        } else if (filterColumn instanceof SchemeFilterColumn) {
            comboItems = ((SchemeFilterColumn) filterColumn).getComboItems();
        }
        if (comboItems != null && !comboItems.isEmpty()) {
            Iterator<ComboItem> iterator = comboItems.iterator();
            while (iterator.hasNext()) {
                ComboItem next = iterator.next();
                String value = next.getValue();
                if (!set.contains(value)) {
                    iterator.remove();
                }
            }
        }
    }


    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Prunes the compare-type combo items of the list column header. For the state column in
        // the completed pool with no quality-judge parameter, it returns early and leaves every
        // item in place.
        super.listColumnCompareTypesSet(args);
        String showPoolType = (String) this.getView().getFormShowParameter().getCustomParam("showpooltype");
        if ("state".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            Collection<String> taskStateList = TaskStateEnum.getDoingState();
            if ("completed".equals(showPoolType)) {
                // 特殊处理审核岗的返回
                Object qualityjudgeOb = this.getView().getFormShowParameter().getCustomParam(QUALITYJUDGES);
                if (qualityjudgeOb == null) {
                    return;
                }
                Collection<String> qualityjudges = ObjectUtils.getObjectsFromJSONStr(qualityjudgeOb.toString(), String.class);
                taskStateList = TaskStateEnum.getDoneState(qualityjudges);
            }
            // The reassigned local is copied into a final variable so the removeIf lambda can
            // capture it; the same is done for expire states below.
            Collection<String> finalTaskStateList = taskStateList;
            comboItems.removeIf(comboItem -> !finalTaskStateList.contains(comboItem.getValue()));
        } else if ("expirestate".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            Set<String> expireStateSet = ExpireStateEnum.getHandleDoingExpireState();
            if ("completed".equals(showPoolType)) {
                expireStateSet = ExpireStateEnum.getHandleDoneExpireState();
            }
            Set<String> finalExpireStateSet = expireStateSet;
            comboItems.removeIf(comboItem -> !finalExpireStateSet.contains(comboItem.getValue()));
        }
    }

    /**
     * Only the "subject" link is handled. The event is cancelled on both paths, so the platform's
     * default opening never runs. A failed role check stops here without opening anything.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("subject".equals(fieldName)) {
            // 检查超链接的权限
            if (!SSCPermissionServiceHelper.checkRole(TaskMappingConstant.TASK_PERMISSIN_MAP, fieldName, getView(), "40A+670S4LST", "task_task")) {
                args.setCancel(true);
                return;
            }
            args.setCancel(true);
            openDetailPage(args);
        }
    }

    public void openDetailPage(HyperLinkClickArgs args) {
        IFormView formView = this.getView();
        String showPooltype = (String) formView.getFormShowParameter().getCustomParam("showpooltype");
        // The task id comes from the list's focused row, not from the selected rows.
        long taskId = ObjectUtils.getLongValOfObject(((IListView) formView).getFocusRowPkId());
        boolean ifProcessing = true;
        if ("completed".equals(showPooltype)) {
            ifProcessing = false;
        }
        // 获取列表的质量判断
        Object qualityjudgeOb = this.getView().getFormShowParameter().getCustomParam(QUALITYJUDGES);
        Collection<String> qualityjudges;
        if (qualityjudgeOb == null) {
            qualityjudges = new ArrayList<>(0);
        } else {
            qualityjudges = ObjectUtils.getObjectsFromJSONStr(this.getView().getFormShowParameter().getCustomParam(QUALITYJUDGES).toString(), String.class);
        }
        // Exactly one quality judge decides the page for every row without a query: "4" opens the
        // detail page, and any other value opens the approve page. With zero or several judges,
        // for example {"4", "2"}, the task's own task type is read. A missing task, or a judge
        // other than "4", falls back to the approve page.
        if (qualityjudges.size() == 1) {
            if (qualityjudges.contains("4")) {
                // 办结
                TaskCommonService.getInstance().getDetailPageParameter(formView, taskId, ifProcessing);
            } else {
                // 审核
                TaskCommonService.getInstance().getApproveDetailPageParameter(formView, taskId, ifProcessing);
            }
        } else {
            DynamicObject taskInfo = TaskService.getInstance().getTaskById("id,tasktypeid.qualityjudge", taskId, ifProcessing);
            if (taskInfo != null && "4".equals(taskInfo.getString("tasktypeid.qualityjudge"))) {
                // 办结
                TaskCommonService.getInstance().getDetailPageParameter(formView, taskId, ifProcessing);
            } else {
                TaskCommonService.getInstance().getApproveDetailPageParameter(formView, taskId, ifProcessing);
            }
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The selection check runs for "act_" items unless "ifClickWithSelect" is exactly the
        // string "false". An item cancelled by that check returns before the handler lookup.
        String itemKey = evt.getItemKey();
        String ifClickWithSelect = ObjectUtils.getStringValOfObject(this.getView().getFormShowParameter().getCustomParam("ifClickWithSelect"));
        if (itemKey.startsWith("act_") && !Boolean.FALSE.toString().equals(ifClickWithSelect)) {
            checkDataSelectAndTip(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        // 点击弹出操作时，判断当前列表框中选择的任务处理人是否有修改
        IListView listView = (IListView) this.getView();
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> ObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        // Only "act_" items with at least one selected row are checked against the current person.
        if (itemKey.startsWith("act_") && !CollectionUtils.isEmpty(pkIds)) {
            Map<Long, Boolean> resultMap = TaskService.getInstance().checkIfForCurrentPerson(pkIds);
            // Any entry in the returned map blocks the whole operation for all selected rows,
            // whatever its Boolean value.
            if (resultMap != null && !resultMap.isEmpty()) {
                listView.showTipNotification(ResManager.loadKDString("当前任务处理人已发生变化，不能处理该任务。",
                        "BizTaskCommonList_1",
                        "ssc-hstc-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    public void checkDataSelectAndTip(BeforeItemClickEvent evt) {
        IListView listView = (IListView) this.getView();
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> ObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        // An empty selection shows a tip and cancels the event, which makes beforeItemClick return
        // early.
        if (ObjectUtils.isEmpty(pkIds)) {
            // 如果单据id不存在，则提示并终止
            listView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizTaskCommonList_0", "ssc-hstc-formplugin"));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // After the list's own "refresh" operation, the task tree is refreshed as well, so both
        // stay in step.
        if ("refresh".equals(operationKey)) {
            TaskCommonService.getInstance().refreshTaskTree(this.getView());
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView currentView = this.getView();
        // getViewNoPlugin looks up the parent page without running its plugins; when no parent
        // page is found, nothing more is done.
        IFormView parentView =
                currentView.getViewNoPlugin(currentView.getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        // The close is invoked on the parent view, and sendFormAction sends it out with this
        // view's response, so the parent page closes together with this list.
        parentView.invokeOperation("close");
        getView().sendFormAction(parentView);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent ee) {
        super.clientCallBack(ee);
        // An "updateview" client callback refreshes both the task tree and this list.
        if (ee.getName() != null && "updateview".equals(ee.getName())) {
            TaskCommonService.getInstance().refreshTaskTreeAndList(this.getView());
        }
    }

}
