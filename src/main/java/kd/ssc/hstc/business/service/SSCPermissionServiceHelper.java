package kd.ssc.hstc.business.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.hstc.business.repository.TaskParamcontrolRepository;

/**
 * Permission checks of the task centre's pages, over the platform's permission service.
 */
public class SSCPermissionServiceHelper {

    private static final String APP_ID = "40A+670S4LST";

    private SSCPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
    }

    /**
     * Whether the user is granted the permission item of that number (perm_permitem: id, number)
     * on the entity; false for an unknown number.
     */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entityNumber, String permItemNumber) {
        DynamicObject permItem = QueryServiceHelper.queryOne("perm_permitem", "id",
                new QFilter[]{new QFilter("number", "=", permItemNumber)});
        return permItem != null && hasPerm(userId, appId, entityNumber, permItem.getString("id"));
    }

    public static String getNoPermTips(String entityCaption, String permItemName) {
        return ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "SSCPermissionServiceHelper_0",
                "ssc-hstc-formplugin", entityCaption, permItemName);
    }

    /**
     * True for a key that needs no permission item, a super user, or a user granted the key's item
     * on that entity; otherwise the no-permission error is shown and false returned.
     */
    public static boolean checkRole(Map<String, String> permMap, String key, IFormView view, String appId,
                                    String entityNumber) {
        return !permMap.containsKey(key) || checkPerm(view, appId, entityNumber, permMap.get(key));
    }

    /**
     * True for a super user or a user granted the item on that entity of the task centre;
     * otherwise the no-permission error is shown and false returned.
     */
    public static boolean checkPer(IFormView view, String entityNumber, String permItemId) {
        return checkPerm(view, APP_ID, entityNumber, permItemId);
    }

    private static boolean checkPerm(IFormView view, String appId, String entityNumber, String permItemId) {
        if (isSuperUser() || hasPerm(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId)) {
            return true;
        }
        view.showErrorNotification(getNoPermTips(
                EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue(),
                PermItemHelper.getPermItemNameById(permItemId)));
        return false;
    }

    /**
     * Whether the data and function permission checks are switched off for the task centre (task
     * parameter "cancelDataAndFunctionRight"); the flag when the parameter is not set.
     */
    public static Boolean checkCancelDataAndFunctionRight(IFormView view, boolean flag) {
        String value = TaskParamcontrolRepository.getInstance().getTaskParamByName("cancelDataAndFunctionRight");
        return value == null ? flag : Boolean.parseBoolean(value);
    }
}
