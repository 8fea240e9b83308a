// Stand-in for the resignation application's share service (app htm), answering from the store:
// resignation certificate bills (htm_certifymanage) and the resignation each belongs to
// (quitapply -> htm_quitapply: lastworkdate).
package kd.stub.htm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HtmShareService {

    /**
     * Checks the bills before their certificates are issued: "12" (error) when one of them no
     * longer exists, "13" (confirm) when an employee's last work day is still to come, otherwise
     * "14" (open the certify form).
     */
    public Map<String, Object> preValidateCertify(List<Long> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("htm_certifymanage", "quitapply",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Date now = new Date();
        long working = Arrays.stream(bills).map(bill -> (Date) bill.get("quitapply.lastworkdate"))
                .filter(date -> date != null && date.after(now)).count();
        Map<String, Object> result = new HashMap<>();
        if (bills.length < new HashSet<>(billIds).size()) {
            result.put("showtype", "12");
            result.put("msg", "所选离职证明办理单已不存在，请刷新后重试。");
        } else if (working > 0) {
            result.put("showtype", "13");
            result.put("msg", "有" + working + "名员工尚未到最后工作日，确定开具离职证明吗？");
        } else {
            result.put("showtype", "14");
        }
        return result;
    }

    /**
     * The form on which the certificate of the bill is issued (the bill's page,
     * "formshowparameter"); empty when the bill does not exist.
     */
    public Map<String, Object> getShowParameterForCertify(String entityNumber, String opNumber, Long billId,
                                                          Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (BusinessDataServiceHelper.loadSingle(billId, entityNumber) != null) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityNumber);
            parameter.setPkId(billId);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            result.put("formshowparameter", parameter);
        }
        return result;
    }
}
