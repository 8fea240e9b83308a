// Stand-in for the shared-service task product: the "ask for a task" form (task_taskask). On
// opening it gives the current user the oldest task of the centre (custom param "sscid.id") that
// waits in the to-be-distributed pool (pool "3", state "1" waiting or "3" distribution failed),
// then closes and returns {"success": text}, or {"local": text} when no task waits.
package kd.bos.ext.ssc.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskAskPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        long sscId = Long.parseLong(getView().getFormShowParameter().getCustomParam("sscid.id"));
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "subject,personid,pooltype,state,receivetime",
                new QFilter[]{new QFilter("sscid", "=", sscId), new QFilter("pooltype", "=", "3"),
                        new QFilter("state", "in", new String[]{"1", "3"})}, "createtime asc", 1);
        Map<String, StringBuffer> result = new HashMap<>();
        if (tasks.length == 0) {
            result.put("local", new StringBuffer(ResManager.loadKDString("当前没有待分配的任务。", "TaskAskPlugin_0", "ssc-task")));
        } else {
            DynamicObject task = tasks[0];
            task.set("personid", RequestContext.get().getCurrUserId());
            task.set("pooltype", "1");
            task.set("state", "4");
            task.set("receivetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
            result.put("success", new StringBuffer(ResManager.loadKDString("已获取任务：{0}", "TaskAskPlugin_1", "ssc-task",
                    task.getString("subject"))));
        }
        getView().returnDataToParent(result);
        getView().close();
    }
}
