/*
 * Sends a reminder for the selected collecting tasks. The selected task ids are mapped to their
 * bill ids, the donothing_notice operation runs on those hom_collectmanagesub bills, and a success
 * notification or the operation's result is shown. Unlike the commit list, there is no state check
 * and no refresh afterwards, so the list stays as it was.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.util.ObjectUtils;

public class OnbrdCollectingList extends AbstractListPlugin {

    /**
     * Toolbar key of the reminder button; other items get only the base handling.
     */
    private static final String ACT_NOTICE = "act_notice";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取按钮标识
        String itemKey = evt.getItemKey();
        if (ACT_NOTICE.equals(itemKey)) {
            IFormView formView = this.getView();

            // Each selected row's primary key is a task id.
            List<Long> taskIds = ((IListView) formView).getSelectedRows().stream()
                    .map(selectedRow -> ObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue())).collect(Collectors.toList());

            // Only billlongid is needed, because the operation targets bills rather than tasks.
            DynamicObject[] taskInfos = TaskService.getInstance().queryTask("billlongid",
                    new QFilter[]{new QFilter("id", "in", taskIds)});
            Object[] billLongIds = Arrays.stream(taskInfos).map(dy -> dy.getLong("billlongid")).toArray();

            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_notice", "hom_collectmanagesub", billLongIds, option);
            // A failed result is shown in full so per-bill errors are visible.
            if (operationResult.isSuccess()){
                formView.showSuccessNotification(ResManager.loadKDString("提醒成功", "HomTaskDetailEdit_1", "ssc-hstc-formplugin"));
            }else{
                formView.showOperationResult(operationResult);
            }

        }
    }
}
