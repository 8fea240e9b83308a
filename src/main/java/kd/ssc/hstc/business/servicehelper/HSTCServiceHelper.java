package kd.ssc.hstc.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * Runs operations on the business pages that the task pages embed.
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
}
