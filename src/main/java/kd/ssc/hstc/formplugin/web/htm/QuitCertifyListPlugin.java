/*
 * Drives the list page for issuing quit certificates. Before a toolbar item fires, beforeItemClick
 * checks the user's right to issue certificates, unless the shared permission helper says to skip
 * that check. itemClick then passes the selected row ids of any "act_" item to
 * QuitService.openCertify. When that service asks for confirmation, it caches the activity ids
 * under "cache_selectedKeys" and sends the answer to confirmCallBack, which opens the certificate
 * form, clears the cache and refreshes. Closing that form returns through closedCallBack and
 * refreshes again.
 */
package kd.ssc.hstc.formplugin.web.htm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.servicehelper.HRServiceHelper;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.formplugin.web.contract.papersign.PaperSignKDString;
import kd.ssc.hstc.formplugin.web.htm.common.QuitCommonListPlugin;
import kd.ssc.hstc.formplugin.web.htm.common.QuitService;

/**
 * 离职证明开具-列表插件
 */
public class QuitCertifyListPlugin extends QuitCommonListPlugin {

    private static final Log LOG = LogFactory.getLog(QuitCertifyListPlugin.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // When this helper returns true, the item-level check below is skipped. Otherwise
        // checkPermission may cancel the event, and then itemClick never runs.
        boolean cancelDataAndFunctionRight = SSCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false);
        if (cancelDataAndFunctionRight) {
            return;
        }
        checkPermission(itemKey, evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only items keyed with the "act_" prefix open certificates; every other toolbar item
        // stops after the base handling.
        if (!itemKey.startsWith("act_")) {
            return;
        }
        ListSelectedRowCollection coll = ((ListView) this.getView()).getSelectedRows();
        if (coll != null && !coll.isEmpty()) {
            // Primary keys are cast to Long and gathered into a set, so duplicate keys collapse
            // before the service queries the tasks.
            Set<Long> idSet = coll.stream().map(dd -> (Long) dd.getPrimaryKeyValue()).collect(Collectors.toSet());
            QuitService.getInstance().openCertify(this, getView(), idSet);
        } else {
            // With nothing selected, the user only gets a tip and the service is not called.
            getView().showTipNotification(PaperSignKDString.emptyData());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // This id matches the confirm listener that QuitService builds for the "13" pre-validation
        // result, so the answer to that confirmation lands here.
        if ("openCertify".equals(callBackId)) {
            MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == messageBoxResult) {
                // QuitService cached these ids as a JSON list just before the dialog opened. An
                // empty or missing entry returns at once, before the cache removal and refresh
                // below.
                List<Long> activityListIdList = getPageByKey(this.getView(), "cache_selectedKeys");
                if (activityListIdList.isEmpty()) {
                    return;
                }
                // Only the first activity id is sent: with ids [101, 102], the certificate form
                // opens for 101 alone.
                Map<String, Object> resultMap = (Map<String, Object>) HRServiceHelper.invokeHRHtmService("IShareService", "getShowParameterForCertify",
                        new Object[]{"htm_certifymanage", "opencertify", activityListIdList.get(0), null});
                if (resultMap != null && !resultMap.isEmpty()) {
                    FormShowParameter formShowParameter = (FormShowParameter) resultMap.get("formshowparameter");
                    formShowParameter.setCustomParam("showway", "hstc");
                    // The "openCertify" close callback makes closing this form run closedCallBack,
                    // which refreshes the task tree and list.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "openCertify"));
                    getView().showForm(formShowParameter);
                }

            }
            // This runs for any answer, Yes or not, so the cached selection is dropped once the
            // dialog closes and the list is refreshed either way.
            getView().getPageCache().remove("cache_selectedKeys");
            TaskCommonService.getInstance().refreshTaskTreeAndList(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        LOG.info("htm.QuitCertifyListPlugin.closedCallBack.actionId={}", actionId);
        if ("openCertify".equals(actionId)) {
            LOG.info("htm.QuitCertifyListPlugin.closedCallBack.refresh");
            TaskCommonService.getInstance().refreshTaskTreeAndList(this.getView());
            return;
        }
    }

    /**
     * button点击时判断权限
     */
    public void checkPermission(String itemKey, BeforeItemClickEvent evt) {
        long userId = RequestContext.get().getCurrUserId();
        boolean superUser = SSCPermissionServiceHelper.isSuperUser();
        if ("act_opencertify".equals(itemKey)) {
            boolean hasPermByPermItemNum = SSCPermissionServiceHelper.hasPermByPermItemNum(userId, "40A+670S4LST", "htm_certifymange", "HRQXX0039");
            LOG.info("htm.QuitCertifyListPlugin.beforeItemClick.hasPermByPermIntemNum={}", hasPermByPermItemNum);
            // Only "act_opencertify" is gated. A super user passes even without the permission
            // item. Anyone else lacking it gets an error and the click is cancelled, so itemClick
            // never starts the certificate flow.
            if (!superUser && !hasPermByPermItemNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“离职管理”的“开具离职证明”权限，请联系管理员。",
                        "QuitCertifyListPlugin_1", "ssc-hstc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Reads a JSON list from the page cache. A null view, a missing or empty entry, or an empty
     * parsed list each yield a new empty ArrayList, so callers can test isEmpty without a null
     * check.
     */
    private List<Long> getPageByKey(IFormView view, String cacheKey) {
        String cacheStr = "";
        if (!HRObjectUtils.isEmpty(view)) {
            cacheStr = view.getPageCache().get(cacheKey);
        }
        if (StringUtils.isEmpty(cacheStr)) {
            return new ArrayList<>();
        }
        List<Long> list = SerializationUtils.fromJsonString(cacheStr, List.class);
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        } else {
            return list;
        }
    }
}
