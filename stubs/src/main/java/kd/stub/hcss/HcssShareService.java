// Stand-in for the income-proof application's share service (app hcss), answering from the store:
// income-proof bills (hcss_incomeproofhandle: entry "entryentity" with "checkvalue", entry
// "customatt" with the "url" of each custom attachment) and their issue logs (hcss_issuelog:
// "incomeproof", the bill's id).
package kd.stub.hcss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HcssShareService {

    /**
     * Resign on a task page: the page's bill must still be stored; then the legal-entity dialog.
     */
    public Map<String, Object> dataValidator(Map<String, Object> params) {
        Object id = ((DynamicObject) params.get("currentViewDy")).getPkValue();
        return validate(Collections.singletonList(id), params.get("opNumber"), params.get("formPluginName"));
    }

    /**
     * An operation on bills selected in a list: all must still be stored; then the issue logs'
     * filter ("viewissuelog") or the legal-entity dialog ("resign").
     */
    public Map<String, Object> listValidator(Map<String, Object> params) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) params.get("listSelectedData");
        return validate(Arrays.asList(rows.getPrimaryKeyValues()), params.get("opNumber"), params.get("formPlugin"));
    }

    private Map<String, Object> validate(List<Object> ids, Object opNumber, Object callBackPlugin) {
        Map<String, Object> result = new HashMap<>();
        int stored = QueryServiceHelper.query("hcss_incomeproofhandle", "id",
                new QFilter[]{new QFilter("id", "in", ids)}).size();
        result.put("success", !ids.isEmpty() && stored == ids.size());
        if (ids.isEmpty()) {
            result.put("msg", "请选择要执行的数据。");
        } else if (stored != ids.size()) {
            result.put("msg", "有" + (ids.size() - stored) + "张收入证明已不存在。");
        } else if ("viewissuelog".equals(opNumber)) {
            result.put("data", new QFilter("incomeproof", "in", ids));
        } else {
            FormShowParameter dialog = new FormShowParameter();
            dialog.setFormId("hcss_dealresign");
            dialog.getOpenStyle().setShowType(ShowType.Modal);
            dialog.setCustomParam("ids", ids);
            dialog.setCloseCallBack(new CloseCallBack(callBackPlugin, "hcss_dealresign"));
            result.put("data", dialog);
        }
        return result;
    }

    /**
     * The issue-log list of the bills under "filterList"; fails when they have no issue log.
     */
    public Map<String, Object> viewissuelog(Map<String, Object> params) {
        QFilter filter = (QFilter) params.get("filterList");
        Map<String, Object> result = new HashMap<>();
        boolean logged = !QueryServiceHelper.query("hcss_issuelog", "id", new QFilter[]{filter}).isEmpty();
        result.put("success", logged);
        if (!logged) {
            result.put("msg", "所选收入证明没有发放日志。");
            return result;
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("hcss_issuelog");
        list.getOpenStyle().setShowType(ShowType.Modal);
        list.getListFilterParameter().setFilter(filter);
        result.put("listShowParameter", list);
        return result;
    }

    /**
     * A firm commit is confirmed first when entry rows are not checked ("checkvalue").
     */
    public Map<String, Object> firmCommitValidator(Map<String, Object> params) {
        DynamicObject bill = (DynamicObject) params.get("currentViewDy");
        List<String> unchecked = new ArrayList<>();
        List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).getBoolean("checkvalue")) {
                unchecked.add(String.valueOf(i + 1));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", unchecked.isEmpty());
        result.put("msg", "第" + String.join("、", unchecked) + "行信息未核对，确定要提交吗？");
        return result;
    }

    /**
     * A preview page for each bill the issue succeeded on.
     */
    public Map<String, Object> previewIncomeProof(Map<String, Object> params) {
        OperationResult operationResult = (OperationResult) params.get("operationResult");
        List<FormShowParameter> paras = new ArrayList<>();
        for (Object id : operationResult == null ? Collections.emptyList() : operationResult.getSuccessPkIds()) {
            FormShowParameter preview = new FormShowParameter();
            preview.setFormId("hcss_incomeproofpreview");
            preview.getOpenStyle().setShowType(ShowType.Modal);
            preview.setCustomParam("id", id);
            paras.add(preview);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("paras", paras);
        return result;
    }

    /**
     * The urls of the custom attachments of the bills.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> downUrls(Map<String, Object> params) {
        List<Object> ids = (List<Object>) params.get("successIds");
        DynamicObject[] bills = BusinessDataServiceHelper.load("hcss_incomeproofhandle", "customatt",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, Object> result = new HashMap<>();
        result.put("data", Arrays.stream(bills).flatMap(bill -> bill.getDynamicObjectCollection("customatt").stream())
                .map(att -> att.getString("url")).collect(Collectors.toList()));
        return result;
    }
}
