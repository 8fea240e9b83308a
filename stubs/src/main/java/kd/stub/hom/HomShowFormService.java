// Stand-in for the onboarding application's form service (app hom, "IShowFormService"): which
// form an operation on an onboarding bill opens. It answers from the bill's row (entity: the
// entity number given, id: the activity id): a bill that is missing, or an approval operation on a
// bill that is not submitted (billstatus "B"), gets an error message; otherwise the form opens
// with the bill: the approval operations their dialog ("hom_" + the operation without
// "donothing_"), anything else the bill itself.
package kd.stub.hom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HomShowFormService {

    /**
     * The show type of an answer that opens a form.
     */
    private static final String SHOW_FORM = "1";

    private static final String APPROVE_OP = "donothing_approve";

    public Map<String, Object> getShowParameterByOp(String entityNumber, String opNumber, Long bizActivityId,
                                                    Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject bill = bizActivityId == null ? null : BusinessDataServiceHelper.loadSingle(bizActivityId, entityNumber);
        String error = null;
        if (bill == null) {
            error = "入职单据不存在，可能已被删除。";
        } else if (opNumber.startsWith(APPROVE_OP) && !"B".equals(bill.getString("billstatus"))) {
            error = "只有已提交的入职单据才可以审核。";
        }
        result.put("success", error == null);
        result.put("errmsg", error);
        if (error != null) {
            return result;
        }
        FormShowParameter parameter;
        if (opNumber.startsWith(APPROVE_OP)) {
            parameter = new FormShowParameter();
            parameter.setFormId("hom_" + opNumber.substring("donothing_".length()));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("billid", bizActivityId);
            parameter.setCustomParam("opkey", opNumber);
            parameter.setCustomParam("pageId", params.get("pageId"));
        } else {
            parameter = new BillShowParameter();
            parameter.setFormId(entityNumber);
            ((BillShowParameter) parameter).setPkId(bizActivityId);
        }
        result.put("showtype", SHOW_FORM);
        result.put("formshowparameter", parameter);
        return result;
    }
}
