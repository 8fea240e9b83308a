/*
 * Shared list behaviour for onboarding information-review task lists, which OnbrdApprovingList
 * builds on. Before the list opens it sets the window caption. A click on the onboarding name
 * hyperlink is cancelled and replaced by opening the task's detail page, in non-processing mode
 * when the list shows completed tasks. Both the filter panel and the column header filter drop the
 * approval status option whose value is "50", so that status cannot be picked from either place.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

public class OnbrdApproveBaseList extends BizTaskCommonList {
    /**
     * This field key is used both for the filter columns and for the list column compare types, so
     * one constant keeps the two removals in step.
     */
    private static final String HOM_ONBRDAPPROVE_APPROVESTATUS = "hom_onbrdapprove.approvestatus";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter showParameter = (FormShowParameter)args.getSource();
        showParameter.setCaption(ResManager.loadKDString("信息审核", "OnbrdApproveBaseList_0", "ssc-hstc-formplugin"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if("hom_onbrdapprove_onboard_name".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling; the detail page is opened below
            // instead.
            args.setCancel(true);
            IFormView formView = this.getView();
            String showPooltype = formView.getFormShowParameter().getCustomParam("showpooltype");
            // The focused row's primary key is taken as the task id passed to the detail page.
            long taskId = ObjectUtils.getLongValOfObject(((IListView)formView).getFocusRowPkId());
            // Defaults to processing mode; any showpooltype other than completed, including a
            // missing one, leaves it true.
            boolean ifProcessing = true;
            // 已完成的任务打开非处理状态的详情页
            if("completed".equals(showPooltype)) {
                ifProcessing = false;
            }
            TaskCommonService.getInstance().getDetailPageParameter(this.getView(),taskId,ifProcessing);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        //过滤掉审批状态值为"50"的选项
        resetComboItemWithApprovestatus(commonFilterColumns);

        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        resetComboItemWithApprovestatus(schemeFilterColumns);
    }

    /**
     * Edits the combo items in place on the first column whose field name matches, then stops; a
     * column of any type other than the two handled leaves the list null, so nothing is removed.
     */
    private void resetComboItemWithApprovestatus(List<FilterColumn> filterColumns) {
        for(FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if(!HOM_ONBRDAPPROVE_APPROVESTATUS.equals(fieldName)) {
                continue;
            }
            List<ComboItem> comboItems = null;
            if(filterColumn instanceof CommonFilterColumn) {
                comboItems = ((CommonFilterColumn)filterColumn).getComboItems();
            } else if(filterColumn instanceof SchemeFilterColumn) {
                comboItems = ((SchemeFilterColumn)filterColumn).getComboItems();
            }
            if(comboItems != null && !comboItems.isEmpty()) {
                //移除状态值为"50"的选项
                comboItems.removeIf(comboItem -> "50".equals(comboItem.getValue()));
            }
            // The break is reached for the matching column even when it has no items, so at most
            // one column per list is touched.
            break;
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Runs for the approval status column header so its compare-type dropdown matches the
        // trimmed filter options.
        if(HOM_ONBRDAPPROVE_APPROVESTATUS.equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            //移除状态值为"50"的选项
            comboItems.removeIf(comboItem -> "50".equals(comboItem.getValue()));
        }
    }

}
