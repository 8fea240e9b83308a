/*
 * Fixes the person name and employee number columns of a history task list, and turns the selected
 * history tasks into documents when its toolbar button is clicked. The button handler reads each
 * selected row's primary key as a task history ID. It looks up the bill ID stored on each of those
 * history records. It then runs the clicked operation against hpdi_summaryvbill for all of those
 * bills in one call.
 */
package kd.ssc.hstc.formplugin.web.salary.sinsurver;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.common.salary.SalaryConstants;

public class SinsurverBillHistoryList extends AbstractListPlugin {
    /**
     * Keeps the person name and employee number columns fixed in place while the list scrolls
     * sideways.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        args.getListColumn("hpdi_sinsurverbill.personname").setFixed(true);
        args.getListColumn("hpdi_sinsurverbill.empno").setFixed(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection coll = getSelectedRows();
        // The item key also serves as the operation number passed to executeOperate, so changing
        // the button key changes which operation runs.
        if(itemKey.equals("donothing_createtask")){
            if(coll == null || coll.isEmpty()){
                SalaryConstants.showMessage(getView(), "select");
                return;
            }
            String entityNumber = "hpdi_summaryvbill";
            //生成协作单据,获取到历史流程任务ID了
            Set<Long> taskIds = coll.stream().map(dd -> (Long)dd.getPrimaryKeyValue()).collect(Collectors.toSet());
            // The selected keys are cast to Long and gathered in a Set, so a task selected twice
            // is queried once.
            QFilter idFilter = new QFilter("id", "in", taskIds);
            //根据任务ID,找到对应的单据ID
            DynamicObject[] taskInfos =  TaskService.getInstance().queryTaskHistory("id,billlongid", new QFilter[]{idFilter});
            // Each history record found yields one bill ID, so two tasks on the same bill produce
            // that bill ID twice.
            Object[] billlongids = Arrays.stream(taskInfos).map(dy -> dy.getLong("billlongid")).toArray();
            OperateOption option = OperateOption.create();
            // Marks the operation as invoked from the hstc app.
            option.setVariableValue("currbizappid", "hstc");
            OperationResult operationResult = OperationServiceHelper.executeOperate(itemKey,
                    entityNumber, billlongids, option);
            if(operationResult.isSuccess()){
                getView().showSuccessNotification(ResManager.loadKDString("生成协作任务成功。","SinsurverBillHistoryList_0",
                        "ssc-hstc-formplugin", new Object[0]));
            }else{
                // On failure the operation result is shown in the view so its errors reach the
                // user.
                getView().showOperationResult(operationResult);
            }
        }
    }
}
