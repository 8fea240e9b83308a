/*
 * Drives the income-proof task history list: it pins the person name and number columns, guards
 * toolbar clicks, and turns the selected task-history rows into actions on their
 * hcss_incomeproofhandle bills. Every action first queries the task history to map each selected
 * task id to its billlongid, and the operation, service call or dialog then works on those bill
 * ids rather than the task ids. Most actions are delegated to IShareService through
 * SWCServiceHelper, which returns maps with keys such as success, msg, data or paras. The resign
 * flow spans two requests: itemClick caches the bill ids in the page cache and opens a dialog, and
 * closedCallBack reads them back to run the resign operation once the dialog confirms.
 */
package kd.ssc.hstc.formplugin.web.salary.income;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.SWCServiceHelper;
import kd.ssc.hstc.common.constant.HCSSMappingConstant;
import kd.ssc.hstc.common.salary.IncomeConstants;
import kd.ssc.hstc.common.salary.SalaryConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 收入证明列表的插件
 */
public class IncomeTaskHistoryList extends AbstractListPlugin implements Serializable {
    private static final Log logger = LogFactory.getLog(IncomeTaskHistoryList.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //指定两列锁定
        args.getListColumn("hcss_incomeproofhandle.person.name").setFixed(true);
        args.getListColumn("hcss_incomeproofhandle.person.number").setFixed(true);
    }

    /**
     * Runs before itemClick and can cancel it. Only item keys present in HCSS_PERMISSIN_MAP are
     * checked; any other key passes through untouched. A failed role check cancels at once.
     * Otherwise, if rows are selected, their bills must all still exist, so 3 selected tasks with
     * only 2 bills found cancels the click with a refresh message. With nothing selected the click
     * goes ahead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 权限拦截(工具栏)
        if (HCSSMappingConstant.HCSS_PERMISSIN_MAP.containsKey(itemKey)) {
            if (!SSCPermissionServiceHelper.checkRole(HCSSMappingConstant.HCSS_PERMISSIN_MAP, itemKey, getView(),
                    "40A+670S4LST", "hcss_incomeproofhandle")) {
                evt.setCancel(true);
                return;
            }
            ListSelectedRowCollection listSelectedData = this.getSelectedRows();
            if (listSelectedData != null && !listSelectedData.isEmpty()) {
                // List primary keys here are task-history ids, cast directly to Long.
                Set<Long> idSet = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue())
                        .collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", idSet);
                DynamicObject[] taskInfos = TaskService.getInstance()
                        .queryTaskHistory("id,billlongid", new QFilter[]{idFilter});
                // Yields one bill id for each task-history row the query returned.
                Object[] billLongIds = Arrays.stream(taskInfos).map(taskInfo -> taskInfo.getLong("billlongid"))
                        .toArray();
                DynamicObjectCollection existingBills = QueryServiceHelper.query("hcss_incomeproofhandle",
                        "id", new QFilter[]{new QFilter("id", "in", billLongIds)});
                // A null result or fewer bills than ids means at least one bill was removed after
                // the list was loaded.
                if (existingBills == null || billLongIds.length != existingBills.size()) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("数据已不存在，请刷新页面。", "IncomeTaskDetailEdit_8", "ssc-hstc-formplugin"));
                    evt.setCancel(true);
                }
            }
        }

    }

    /**
     * Handles three groups of items: list operations in ACTIONID_OPS, the issue log, and resign.
     * The selection is read once at the start and shared by all branches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        //列表操作
        if (IncomeConstants.ACTIONID_OPS.contains(itemKey)) {
            //判断是否有选中数据
            if (listSelectedData == null || listSelectedData.isEmpty()) {
                SalaryConstants.showMessage(this.getView(), "select");
                return;
            }
            // Maps the task ids to bill ids exactly as beforeItemClick does, because the operation
            // runs against hcss_incomeproofhandle and not against the task list.
            Set<Long> idSet = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", idSet);
            DynamicObject[] taskInfos = TaskService.getInstance()
                    .queryTaskHistory("id,billlongid", new QFilter[]{idFilter});
            Object[] billLongIds = Arrays.stream(taskInfos).map(taskInfo -> taskInfo.getLong("billlongid"))
                    .toArray();
            //执行操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("currbizappid", "hstc");
            // The item key is used as the operation number, so every key in ACTIONID_OPS must name
            // an operation defined on hcss_incomeproofhandle.
            OperationResult operationResult = OperationServiceHelper.executeOperate(itemKey,
                    "hcss_incomeproofhandle", billLongIds, option);
            //显示操作结果
            if (operationResult != null) {
                if (operationResult.isSuccess()) {
                    // Chooses the success message by item key.
                    IncomeConstants.showMessage(this.getView(), itemKey);
                } else {
                    getView().showOperationResult(operationResult);

                }
            }

            // For issued, preview forms are requested even when the operation failed or returned
            // null; the result is passed along so the service can decide. Each returned form is
            // then opened on this view.
            if (itemKey.equals("issued")) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("pageId", this.getView().getPageId());
                params.put("opNumber", itemKey);
                params.put("operationResult", operationResult);
                Map<String, Object> previewMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService(
                        "IShareService", "previewIncomeProof", new Object[]{params});
                if (previewMap != null) {
                    List<FormShowParameter> paras = (List<FormShowParameter>) previewMap.get("paras");
                    if (!CollectionUtils.isEmpty(paras)) {
                        for (FormShowParameter para : paras) {
                            this.getView().showForm(para);
                        }
                    }
                }
            }

            //下载操作
            if ("downcustomatt".equals(itemKey) && operationResult != null && !operationResult.getSuccessPkIds()
                    .isEmpty()) {
                // Downloads run only when at least one bill succeeded. Only those successful ids
                // are sent to downUrls, each returned URL is downloaded in turn, and then the
                // success message is shown.
                Map<String, Object> params = new HashMap<>(4);
                params.put("successIds", operationResult.getSuccessPkIds());
                Map<String, Object> downUrlsMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService(
                        "IShareService", "downUrls", new Object[]{params});
                List<String> urlList = (List<String>) downUrlsMap.get("data");
                urlList.forEach(url -> getView().download(url));
                IncomeConstants.showMessage(this.getView(), itemKey);
            }

        } else if ("viewissuelog".equals(itemKey)) {
            //发放日志
            Map<String, Object> params = this.getBillLongIds(listSelectedData, itemKey);
            // The validator receives the bill-id rows, the item key and this plugin. On success,
            // its data entry holds a QFilter for the issue-log list.
            Map<String, Object> listValidatorMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService(
                    "IShareService", "listValidator", new Object[]{params});
            if (listValidatorMap == null) {
                logger.info("listValidatorMap is null");
                return;
            } else {
                if (!((boolean) listValidatorMap.get("success"))) {
                    getView().showErrorNotification(String.valueOf(listValidatorMap.get("msg")));
                    return;
                }

            }
            // The validator's filter and this plugin are passed to viewissuelog, which returns the
            // list to open.
            QFilter filterList = (QFilter) listValidatorMap.get("data");
            params.put("filterList", filterList);
            params.put("formPlugin", this);
            Map<String, Object> viewIssueLogMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService(
                    "IShareService", "viewissuelog", new Object[]{params});
            if (viewIssueLogMap == null) {
                logger.info("viewIssueLogMap is null");
                return;
            } else {
                // The issue-log result is tested here, so a failed viewissuelog shows its message
                // instead of going on to showForm(null).
                if (!((boolean) viewIssueLogMap.get("success"))) {
                    getView().showErrorNotification(String.valueOf(viewIssueLogMap.get("msg")));
                    return;
                }
            }
            ListShowParameter parameter = (ListShowParameter) viewIssueLogMap.get("listShowParameter");
            this.getView().showForm(parameter);
        } else if ("resign".equals(itemKey)) {
            //离职
            if (listSelectedData == null || listSelectedData.isEmpty()) {
                SalaryConstants.showMessage(this.getView(), "select");
                return;
            }

            // Resign needs at least one selected row, which is checked above. Its validator either
            // returns a dialog in data or fails with a message.
            Map<String, Object> params = this.getBillLongIds(listSelectedData, itemKey);
            Map<String, Object> listValidatorMap = (Map<String, Object>) SWCServiceHelper.invokeHCSSService(
                    "IShareService", "listValidator", new Object[]{params});
            if (listValidatorMap == null) {
                logger.info("listValidatorMap is null");
                return;
            }
            //保存listSelectedData数据
            Object[] selectIds = ((ListSelectedRowCollection) params.get("listSelectedData")).stream()
                    .map(ListSelectedRow::getPrimaryKeyValue).toArray();
            this.getPageCache().put("listSelectedData_resign", SerializationUtils.toJsonString(selectIds));
            FormShowParameter formShowParameter = (FormShowParameter) listValidatorMap.get("data");
            // A failure stops with an error only when no form came back. A failed result that
            // still carries a form goes on to open it.
            if (!((boolean) listValidatorMap.get("success")) && formShowParameter == null) {
                getView().showErrorNotification(String.valueOf(listValidatorMap.get("msg")));
                return;
            }
            // A successful result with no dialog ends the action silently.
            if (formShowParameter == null) {
                return;
            }
            CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
            // Keeps the action id but makes this plugin the callback target, so the dialog's
            // return reaches closedCallBack here.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, closeCallBack.getActionId()));
            formShowParameter.setCustomParam("showway", "hstc");
            // 开窗
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Builds the parameter map used by the shared service: opNumber, this plugin, and
     * listSelectedData, a new collection with one row keyed by billlongid for each matching
     * task-history row. The selection passed in must not be null. If the query finds nothing, the
     * map is still returned with an empty collection.
     */
    private Map<String, Object> getBillLongIds(ListSelectedRowCollection listSelectedData, String itemKey) {
        Map<String, Object> params = new HashMap<>(4);
        Set<Long> ids = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjects = TaskService.getInstance()
                .queryTaskHistory("billlongid", new QFilter[]{qFilter});
        params.put("opNumber", itemKey);
        params.put("formPlugin", this);
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        params.put("listSelectedData", listSelectedRows);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            logger.info("dynamicObjects is null");
            return params;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            listSelectedRows.add(new ListSelectedRow(dynamicObject.getLong("billlongid")));
        }
        return params;
    }

    /**
     * The body is empty, so this class adds no handling of its own for list hyperlink clicks.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }

    /**
     * Completes the resign flow. For action id hcss_dealresign, the resign operation runs only
     * when the dialog returned a map whose isOk is true.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("hcss_dealresign".equals(actionId)) {
            if (returnData != null && (Boolean) ((Map<String, Object>) returnData).get("isOk")) {
                //执行操作
                OperateOption option = OperateOption.create();
                // The dialog's lawentity value is serialized to a JSON string with fastjson,
                // because option variables are strings. ignoreFlag is passed as "1".
                option.setVariableValue("lawentity", JSON.toJSONString(((Map<String, Object>) returnData).get("lawentity")));
                option.setVariableValue("ignoreFlag", "1");
                option.setVariableValue("currbizappid", "hstc");
                //获取listSelectedData数据
                String listSelectedDataResignStr = this.getPageCache().get("listSelectedData_resign");
                Object[] selectedRows = new Object[0];
                // If the cache entry is missing or empty, the operation is still run, but with an
                // empty id array.
                if (!StringUtils.isEmpty(listSelectedDataResignStr)) {
                    selectedRows = SerializationUtils
                            .fromJsonStringToList(listSelectedDataResignStr, Object.class).toArray();
                }
                OperationResult operationResult = OperationServiceHelper
                        .executeOperate("resign", "hcss_incomeproofhandle",
                                selectedRows, option);
                logger.info("operationResult info:{}", operationResult.getMessage());

                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        IncomeConstants.showMessage(getView(), "resign");
                    } else {
                        getView().showOperationResult(operationResult);
                    }
                }
            } else {
                // Reached when returnData is null or isOk is false; the returned data is only
                // logged and nothing is executed.
                logger.info("operationResult returnData is null returnData:{}", returnData);
            }

        }

    }
}
