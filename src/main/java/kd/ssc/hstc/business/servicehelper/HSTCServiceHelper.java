package kd.ssc.hstc.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Runs operations on the business pages that the task pages embed, and asks the professional
 * applications about their activities.
 */
public class HSTCServiceHelper {

    private HSTCServiceHelper() {
    }

    /**
     * Invokes the operation on the open page with that id; returns "operationResult" and the
     * client actions the page produced ("acts").
     */
    public static Object invokeBizOperation(String pageNumber, String pageId, String opKey, OperateOption option) {
        IFormView page = SessionManager.getCurrent().getView(pageId);
        Map<String, Object> result = new HashMap<>();
        if (page == null) {
            return result;
        }
        result.put("operationResult", page.invokeOperation(opKey, option == null ? OperateOption.create() : option));
        result.put("acts", page.getService(IClientViewProxy.class).getActionResult());
        return result;
    }

    /**
     * Asks the professional application of the activity (the app of its form) which form, custom
     * params and buttons the task page shows for it (its share service "ITaskShareService"): a map
     * of "success", "message" and "data" ("showform", "customParams", "buttons").
     */
    public static Object invokeBizShareService(Long activityId, String activityNumber) {
        FormMetadata meta = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(activityNumber, MetaCategory.Form),
                MetaCategory.Form);
        return DispatchServiceHelper.invokeBizService("hr", meta == null ? null : meta.getBizappId(),
                "ITaskShareService", "getButtonViewByActivityId", activityId, activityNumber);
    }
}
