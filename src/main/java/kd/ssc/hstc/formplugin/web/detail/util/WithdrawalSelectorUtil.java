/*
 * Manages return-reason ("withdrawal") data for tasks through the platform's query, load and save
 * helpers. It looks up which reasons are enabled for a bill type and task type pair, and records
 * the reasons chosen for a task as rows in task_withdrawal_unpass. It also writes the reason
 * names, joined with semicolons, into the task's unpassreasondesc field. Each method runs its own
 * query or write and keeps no state between calls.
 */
package kd.ssc.hstc.formplugin.web.detail.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 撤回意见工具类
 * 
 *
 */
public class WithdrawalSelectorUtil {
    
    /**
     * 根据billtypeid和tasktypeid得到withdrawalid集合
     * @param billtypeid 单据类型
     * @param tasktypeid 任务类型
     * @return withdrawalid集合
     */
    public Set<Long> getWithdrawalIdBybilltypeAndTasktype(long billtypeid, long tasktypeid) {
        // A set is used, so the same reason id mapped more than once is returned once.
        Set<Long> set = new HashSet<Long>(16);
        String selectField = "withdrawalid";
        QFilter billtypeidFilter = new QFilter("billtypeid", "=", billtypeid);
        QFilter tasktypeidFilter = new QFilter("tasktypeid", "=", tasktypeid);
        // Only mappings whose enable flag equals "1" are included.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.setData", 
                "task_withdrawal_re", selectField, new QFilter[] {billtypeidFilter, tasktypeidFilter, enableFilter}, null);
        for(int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("withdrawalid"));
        }
        return set;
    }
    
    /**
     * 根据taskid删除退回原因中间表
     * @param taskid 任务id
     * @return boolean
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskid) {
        String selectField = "id";
        QFilter idFilter = new QFilter("taskid", "=", taskid);
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById", 
                "task_withdrawal_unpass", selectField, new QFilter[] {idFilter}, null);
        // No rows for the task is treated as success, so callers get true whether or not anything
        // was deleted.
        if (collection.size() == 0) {
            return true;
        }
        // The ids of every matching row are collected first, then removed together in a single
        // delete.
        Object[] ids = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject taskWithdrawalUnpass = collection.get(i);
            ids[i] = taskWithdrawalUnpass.get("id");
        }
        ORM orm = ORM.create();
        // Deletes by entity type and primary keys through the data writer, using the entity type
        // resolved from task_withdrawal_unpass.
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"), ids);
        return true;
    }
    
    /**
     * 在TaskWithdrawalUnpass中保存withdrawalIDList
     * @param withdrawalIDList 新的撤回意见
     * @param taskId 任务id
     * @return true
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> withdrawalIDList, long taskId) {
        ORM orm = ORM.create();
        // Creates one new row per id, linking the task to that reason. Each call adds rows without
        // removing earlier ones, so any replacement has to follow deleteTaskWithdrawalUnpassById.
        DynamicObject[] dataEntities = new DynamicObject[withdrawalIDList.size()];
        for (int i = 0; i < withdrawalIDList.size(); i++) {
            Long withdrawal = withdrawalIDList.get(i);
            DynamicObject taskWithdrawalUnpass = orm.newDynamicObject("task_withdrawal_unpass");
            taskWithdrawalUnpass.set("taskid", taskId);
            taskWithdrawalUnpass.set("withdrawal", withdrawal);
            dataEntities[i] = taskWithdrawalUnpass;
        }
        SaveServiceHelper.save(dataEntities);
        return true;
    }
    
    /**
     * 保存退回原因字符串
     * @param withdrawalIDList 撤回意见id列表
     * @param taskId 任务id
     */
    public void saveTaskUnpass(List<Long> withdrawalIDList, long taskId) {
        // A null or empty list leaves the task's description unchanged instead of clearing it.
        if (withdrawalIDList == null || withdrawalIDList.isEmpty()) {  
            return;  
        }
        String withdrawalStr = transformWithdrawal(withdrawalIDList);   
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load(
                "task_task", "unpassreasondesc", 
                new QFilter[] {new QFilter("id", "=", taskId)});
        // The task with taskId is expected to exist, because the first loaded object is used
        // directly.
        taskObjs[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(new DynamicObject[] {taskObjs[0]});
    }
    
    /**
     * 将撤回意见id转换为以分号分隔的名称字符串
     * @param withdrawalIDList 撤回意见id列表
     * @return 退回原因字符串
     */
    public String transformWithdrawal(List<Long> withdrawalIDList) {
        // Ids with no task_withdrawal record simply drop out of the result.
        QFilter idFilter = new QFilter("id", "in", withdrawalIDList);
        QFilter[] filters = new QFilter[] {idFilter};  
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query(
                "ssc.WithdrawalSelectorListPlugin.saveTaskUnpass",  
                "task_withdrawal", "id,name", 
                filters, null); 
        StringBuilder withdrawalStr = new StringBuilder();  
        if (withdrawalcols == null || withdrawalcols.isEmpty()) {  
            // No matching reasons gives an empty string.
            return withdrawalStr.toString();  
        }  
        // Names are joined with ';' in the order the query returns them. For example, rows named
        // A, B and C give "A;B;C".
        withdrawalStr.append(withdrawalcols.get(0).getString("name"));  
        for (int i = 1; i < withdrawalcols.size(); i++) {  
            withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));  
        } 
        return withdrawalStr.toString();
    }
    
    /**
     * 更新退回原因字符串
     * @param withdrawalStr 退回原因字符串 
     * @param taskId 任务ID
     */
    public void deleteTaskUnpass(String withdrawalStr, long taskId) {
        // Despite the name, this overwrites unpassreasondesc with whatever string is passed,
        // including an empty one.
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load(
                "task_task", "unpassreasondesc", 
                new QFilter[] {new QFilter("id", "=", taskId)});
        taskObjs[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(taskObjs);
    }
    
}
