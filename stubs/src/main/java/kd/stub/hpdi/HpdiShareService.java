// Stand-in for the payroll data-intake application's share service (app hpdi), answering from
// the store: pay periods (hsbs_calperiod: number, enddate) and business data bills
// (hpdi_bizdatabill: status).
package kd.stub.hpdi;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HpdiShareService {

    /**
     * Per bill id, the days left until its pay period's end date ("剩余N天"), or "已截止" after it.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> queryCountDownMap(Map<String, Object> params) {
        Map<String, String> result = new HashMap<>();
        for (Map<String, Object> param : (List<Map<String, Object>>) params.get("paramsList")) {
            DynamicObject period = QueryServiceHelper.queryOne("hsbs_calperiod", "enddate",
                    new QFilter[]{new QFilter("number", "=", param.get("periodnumber"))});
            if (period == null || period.get("enddate") == null) {
                continue;
            }
            long days = TimeUnit.MILLISECONDS.toDays(((Date) period.get("enddate")).getTime() - System.currentTimeMillis());
            result.put(String.valueOf(param.get("id")), days < 0 ? "已截止" : "剩余" + days + "天");
        }
        return result;
    }

    /**
     * Marks the bills that exist as refreshed; success when there is one.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> refreshStatus(Map<String, Object> params) {
        List<Object> ids = (List<Object>) params.get("listSelectedData");
        DynamicObject[] bills = BusinessDataServiceHelper.load("hpdi_bizdatabill", "status",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            bill.set("status", "refreshed");
        }
        SaveServiceHelper.update(bills);
        Map<String, Object> result = new HashMap<>();
        result.put("success", bills.length > 0);
        result.put("msg", "已刷新" + bills.length + "张单据的状态。");
        return result;
    }
}
