/*
 * Handles the retry button on the data sync record list. Retry takes exactly one selected record
 * and checks in hstc_taskdatasyncrecord that it exists and is not yet finished. It then builds a
 * sync service for that record and runs it. A finished result gets its retry count raised by one
 * and saved. In every case the user is told the outcome and the list is refreshed.
 */
package kd.ssc.hstc.formplugin.web.tasksync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessServiceFactory;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

public class TaskDatasyncRecordListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("retry".equals(itemKey)) {
            retry();
        }
    }

    /**
     * 重试同步
     */
    private void retry() {
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        // With no selection nothing happens; more than one selected row shows a tip and stops.
        if (primaryKeyValues.length == 0) {
            return;
        }
        if (primaryKeyValues.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("仅支持单条数据进行操作。",
                    "TaskDatasyncRecordListPlugin_0", "ssc-hstc-formplugin", new Object[0]));
            return;
        }
        // The record id is the one selected row's, whichever row has the focus.
        Long recordId = (Long) primaryKeyValues[0];
        // validateRetry returns true when the retry must stop, after it has already shown the
        // reason.
        if (validateRetry(recordId)) {
            return;
        }
        TaskDataSyncBusinessService service = TaskDataSyncBusinessServiceFactory.createServiceByRecordId(recordId);
        DynamicObject updateRecordDy = service.syncData();
        // The status is read from the record that syncData returns, not from the one queried
        // during validation.
        String syncstatus = updateRecordDy.getString("syncstatus");
        if (TaskRecordSyncStatusEnum.isFinish(syncstatus)) {
            // Only a finished sync is counted, so retrycount 2 becomes 3; a failed attempt leaves
            // the count unchanged.
            updateRecordDy.set("retrycount", updateRecordDy.getInt("retrycount") + 1);
            SaveServiceHelper.update(updateRecordDy);
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功",
                    "TaskDatasyncRecordListPlugin_1", "ssc-hstc-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据同步失败，请稍后重试。",
                    "TaskDatasyncRecordListPlugin_2", "ssc-hstc-formplugin", new Object[0]));
        }
        // The refresh runs after both outcomes, so the list shows the record's new state.
        getView().invokeOperation("refresh");
    }

    /**
     * 校验记录是否存在且未同步完成
     */
    private boolean validateRetry(Long recordId) {
        // Of the queried fields, only syncstatus is used.
        DynamicObject taskdatasyncRecordDy = QueryServiceHelper.queryOne("hstc_taskdatasyncrecord",
                "id,batchnumber,syncstatus,retrycount",
                new QFilter[]{new QFilter("id", "=", recordId)});
        if (taskdatasyncRecordDy == null) {
            this.getView().showErrorNotification("data not found.");
            return true;
        }
        String syncstatus = taskdatasyncRecordDy.getString("syncstatus");
        if (TaskRecordSyncStatusEnum.isFinish(syncstatus)) {
            this.getView().showTipNotification("syncstatus is finish.");
            return true;
        }
        return false;
    }
}
