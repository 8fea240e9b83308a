// Stand-in for the contract-management application's show-form service (app hlcm,
// IHLCMShowFormService), answering from the store's rows of the sign list entity named in
// "billFormId" (hlcm_paper_beginlist, ...): "lastoperation" (the operation last recorded on the
// row; "terminate" stops the row), "askform" (a form the row asks to be filled in before the
// operation) and "askconfirm" (a question the row asks to be confirmed first). Answers are maps of
// "showType" (10 success, 11 tip, 12 error, 13 call back at once, 20 open a form, 30 confirm),
// "msg", "showParameter" and "passValidateKeys".
package kd.stub.hlcm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HlcmShowFormService {

    /**
     * Checks the selected rows before the operation: an error naming the rows that are missing or
     * stopped; a tip when every row has had the operation already; else, for the rows still to do
     * (passValidateKeys), the form or confirm that one of them asks for, the call back at once
     * when some rows had it already, or the operation recorded on them and success.
     */
    public Map<String, Object> preValidateWindow(Map<String, Object> params) {
        String operateKey = (String) params.get("operateKey");
        String billFormId = (String) params.get("billFormId");
        Map<Long, DynamicObject> rows = rows(billFormId, params.get("selectedKeys"));
        List<Long> refused = refused(params.get("selectedKeys"), rows);
        if (!refused.isEmpty()) {
            return answer("12", "单据不存在或已终止签署：" + refused, null);
        }
        List<Long> pass = rows.keySet().stream()
                .filter(id -> !operateKey.equals(rows.get(id).getString("lastoperation")))
                .collect(Collectors.toList());
        if (pass.isEmpty()) {
            return answer("11", "所选单据已执行过该操作：" + operateKey, null);
        }
        List<DynamicObject> passRows = pass.stream().map(rows::get).collect(Collectors.toList());
        for (DynamicObject row : passRows) {
            if (row.getString("askform") != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(row.getString("askform"));
                parameter.setCustomParam("billFormId", billFormId);
                Map<String, Object> answer = answer("20", null, pass);
                answer.put("showParameter", parameter);
                return answer;
            }
        }
        String questions = passRows.stream().map(row -> row.getString("askconfirm"))
                .filter(question -> question != null).distinct().collect(Collectors.joining(" "));
        if (!questions.isEmpty()) {
            return answer("30", questions, pass);
        }
        if (pass.size() < rows.size()) {
            return answer("13", null, pass);
        }
        return record(billFormId, operateKey, pass);
    }

    /**
     * Runs the operation on the rows that passed the check: an error naming those missing or
     * stopped by now, else the operation recorded on them and success.
     */
    public Map<String, Object> callBack(Map<String, Object> params) {
        String billFormId = (String) params.get("billFormId");
        Map<Long, DynamicObject> rows = rows(billFormId, params.get("passValidateKeys"));
        List<Long> refused = refused(params.get("passValidateKeys"), rows);
        if (!refused.isEmpty()) {
            return answer("12", "单据不存在或已终止签署：" + refused, null);
        }
        return record(billFormId, (String) params.get("operateKey"), new ArrayList<>(rows.keySet()));
    }

    private static List<Long> ids(Object keys) {
        List<Long> ids = new ArrayList<>();
        if (keys != null) {
            for (Object key : (List<?>) keys) {
                ids.add(((Number) key).longValue());
            }
        }
        return ids;
    }

    /**
     * The stored rows of the keys that are not stopped, by id in the order of the keys.
     */
    private static Map<Long, DynamicObject> rows(String billFormId, Object keys) {
        List<Long> ids = ids(keys);
        Map<Long, DynamicObject> stored = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(billFormId, "lastoperation,askform,askconfirm",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!"terminate".equals(row.getString("lastoperation"))) {
                stored.put((Long) row.getPkValue(), row);
            }
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        ids.stream().filter(stored::containsKey).forEach(id -> rows.put(id, stored.get(id)));
        return rows;
    }

    private static List<Long> refused(Object keys, Map<Long, DynamicObject> rows) {
        return ids(keys).stream().filter(id -> !rows.containsKey(id)).collect(Collectors.toList());
    }

    private static Map<String, Object> record(String billFormId, String operateKey, List<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(billFormId, "lastoperation",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("lastoperation", operateKey);
        }
        SaveServiceHelper.update(rows);
        return answer("10", operateKey + "：" + rows.length + "张单据成功。", ids);
    }

    private static Map<String, Object> answer(String showType, String msg, List<Long> passValidateKeys) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("showType", showType);
        answer.put("msg", msg);
        if (passValidateKeys != null) {
            answer.put("passValidateKeys", passValidateKeys);
        }
        return answer;
    }
}
