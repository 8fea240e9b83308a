/*
 * Customizes a shared-service task list. Clicks on three specific person or group name links open
 * the detail page in place of the default link action. When the page is opened with the custom
 * parameter showpooltype set to "completed", the TERMINATED state option is removed from the state
 * field. That removal is made in three places: the common filter, the scheme filter and the column
 * compare-type list.
 */
package kd.ssc.hstc.formplugin.web.faapplication;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

public class FAApplicationCommonSSCListPlugin extends BizTaskCommonList{

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The parent handler runs first. The field name then decides whether this plugin takes
        // over the click.
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("soefam_proutbapply_depemp_person_name".equals(fieldName) 
                ||"soefam_notgacapply_person_name".equals(fieldName)
                ||"soefam_onbusabroad_groupname".equals(fieldName)){
            openDetailPage(args);
            // Only the three listed fields are taken over; other links keep their default action.
            args.setCancel(true);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The pool type is read again on each event from the form's custom parameters. It is null
        // when the page was opened without it, and no filtering happens then.
        String showPoolType = getView().getFormShowParameter().getCustomParam("showpooltype");

        commonFilterInit(args,showPoolType);

        schemeFilterInit(args,showPoolType);
    }

    public void commonFilterInit(FilterContainerInitArgs args,String showPoolType){
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("state".equals(fieldName)) {
                // Only the state column is changed, and only for the completed pool. The cast
                // assumes the common state filter is a CommonFilterColumn.
                if ("completed".equals(showPoolType)) {
                    List<ComboItem> comboItems = ((CommonFilterColumn) commonFilterColumn).getComboItems();
                    comboItems.removeIf(comboItem -> TaskStateEnum.TERMINATED.getValue().equals(comboItem.getValue()));
                }
            }
        }
    }

    public void schemeFilterInit(FilterContainerInitArgs args,String showPoolType){
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : schemeFilterColumns) {
            // This skips every column unless the pool is completed and the column is state, the
            // same condition the common filter uses.
            if(!("completed".equals(showPoolType) && "state".equals(filterColumn.getFieldName()))){
                continue;
            }
            // Scheme columns of any other class are left untouched.
            if (filterColumn instanceof SchemeFilterColumn) {
                SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) filterColumn;
                List<ComboItem> comboItems = schemeFilterColumn.getComboItems();
                comboItems.removeIf(comboItem -> TaskStateEnum.TERMINATED.getValue().equals(comboItem.getValue()));
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String showPoolType = getView().getFormShowParameter().getCustomParam("showpooltype");
        // The compare-type combo for the state column is pruned as well, so the terminated option
        // is gone from every filter entry point.
        if("state".equals(args.getListFieldKey())){
            if ("completed".equals(showPoolType)) {
                // 获取所有的下拉
                List<ValueMapItem> comboItems =  args.getComboItems();
                comboItems.removeIf(comboItem -> TaskStateEnum.TERMINATED.getValue().equals(comboItem.getValue()));
            }
        }

    }
}
