/*
 * Adds a reminder button to the approving list. For the selected tasks it looks up their business
 * bill ids and runs the notice operation on the reject entity in one batch. It then reports either
 * success or the full operation result. Caption, filters and hyperlinks come from
 * OnbrdApproveBaseList.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.util.ObjectUtils;

public class OnbrdApprovingList extends OnbrdApproveBaseList {
    private static final String ACT_BTNNOTICE ="act_btnnotice";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(ACT_BTNNOTICE.equals(itemKey)) {
            IListView listView = (IListView)this.getView();
            List<ListSelectedRow> selectedRows = listView.getSelectedRows();
            // Primary keys of the selected rows are the task ids; with no rows selected, the
            // in-filter list is empty.
            List<Long> taskIds = selectedRows.stream().map(selectedRow -> ObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id","in",taskIds);
            DynamicObject[] taskInfos = TaskService.getInstance().queryTask("billlongid",new QFilter[] {idFilter});
            // Each task row maps to its billlongid, so the notice runs against business bills
            // rather than tasks; duplicate bill ids are not removed.
            Object[] billlongids = Arrays.stream(taskInfos).map(dy -> dy.getLong("billlongid")).toArray();
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid","hstc");
            //封装下参数调用操作接口
            OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_notice","hom_collectapprovereject",billlongids,option);
            // On failure, the whole operation result is shown so its error details are visible.
            if(operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提醒成功","OnbrdApprovingList_0","ssc-hstc-formplugin"));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
