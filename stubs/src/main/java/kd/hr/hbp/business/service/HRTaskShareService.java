// Stand-in for the professional HR applications' share service (hom, hlcm, htm, soefam, hcss):
// which form a task page shows for an activity, with what custom params and buttons. It answers
// from the activity's row (entity: the activity number): "showform" (else the activity's own
// form), "customparams" (JSON) and entry "buttons" (btnkey, btnname, opkey).
package kd.hr.hbp.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRTaskShareService {

    public Map<String, Object> getButtonViewByActivityId(Long activityId, String activityNumber) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activityId, activityNumber);
        result.put("success", activity != null);
        if (activity == null) {
            result.put("message", "业务活动不存在：" + activityNumber + " " + activityId);
            return result;
        }
        List<Map<String, Object>> buttons = new ArrayList<>();
        for (DynamicObject row : activity.getDynamicObjectCollection("buttons")) {
            Map<String, Object> button = new HashMap<>();
            button.put("btnkey", row.getString("btnkey"));
            button.put("btnname", row.getString("btnname"));
            button.put("opkey", row.getString("opkey"));
            buttons.add(button);
        }
        Map<String, Object> data = new HashMap<>();
        String showForm = activity.getString("showform");
        data.put("showform", showForm == null ? activityNumber : showForm);
        String customParams = activity.getString("customparams");
        data.put("customParams", customParams == null ? new HashMap<>() : JSON.parseObject(customParams));
        data.put("buttons", buttons);
        result.put("data", data);
        return result;
    }
}
