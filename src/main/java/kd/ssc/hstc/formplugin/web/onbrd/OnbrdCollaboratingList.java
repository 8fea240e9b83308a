/*
 * Commits the selected collaboration tasks from the list's toolbar. Each selected row's primary
 * key is taken as a task id, and the ids are checked to still be in a handling state. Each task is
 * then mapped to its business bill id, and the donothing_commit operation runs on those
 * hom_activehandle bills. On success, the shared after-handling step runs with list-origin
 * parameters. Whether the operation succeeds or fails, the task tree and the list are refreshed
 * afterwards.
 */
package kd.ssc.hstc.formplugin.web.onbrd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.sdk.ssc.hstc.constant.OperationResultType;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

public class OnbrdCollaboratingList extends AbstractListPlugin {
    /**
     * Toolbar item key that triggers the commit; any other item only gets the base class handling.
     */
    private static final String ACT_COMMIT = "act_commit";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (ACT_COMMIT.equals(itemKey)){
            IFormView formView = this.getView();
            // The cast to IListView holds because a list plugin's view is a list view; each row's
            // primary key is the task id, turned into a Long through ObjectUtils.
            List<Long> taskIds = ((IListView) formView).getSelectedRows().stream()
                    .map(selectedRow -> ObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
            boolean validateResult = TaskService.getInstance().opValidateTaskIsHandlingState(formView, taskIds);
            // A failed state check refreshes the tree and list so the user sees the tasks' current
            // states, and returns before any bill is touched.
            if (!validateResult) {
                TaskCommonService.getInstance().refreshTaskTreeAndList(formView);
                return;
            }

            DynamicObject[] taskInfos = TaskService.getInstance().queryTask(String.join(",", "billlongid", "state"),
                    new QFilter[]{new QFilter("id", "in", taskIds)});
            // The operation works on bill ids, not task ids, so each task record supplies its
            // billlongid, in the order the query returns them.
            Object[] billLongIds = Arrays.stream(taskInfos).map(dy -> dy.getLong("billlongid")).toArray();

            OperateOption option = OperateOption.create();
            // Passes the current business application id "hstc" to the operation as an option
            // variable.
            option.setVariableValue("currbizappid", "hstc");
            OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_commit", "hom_activehandle", billLongIds, option);
            if (operationResult.isSuccess()) {
                // Sized for the two entries put below; the flags tell the after-handling step that
                // the call came from the list and that the tasks count as processed.
                Map<String, Object> paramsMap = new HashMap<>(2);
                paramsMap.put("isFromList", true);
                paramsMap.put("operationResultType", OperationResultType.PROCESSED.getValue());
                TaskHandleService.getInstance().doSomethingsAfterHandled(formView, taskIds, paramsMap);
                formView.showSuccessNotification(ResManager.loadKDString("提交成功", "HomTaskDetailEdit_0", "ssc-hstc-formplugin"));
            } else {
                formView.showOperationResult(operationResult);
            }
            // Runs after both branches, so a partial failure still reloads the tree and list from
            // the stored task states.
            TaskCommonService.getInstance().refreshTaskTreeAndList(formView);
        }
    }
}
