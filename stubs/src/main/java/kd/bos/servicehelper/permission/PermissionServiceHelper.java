// Stand-in for the host platform: permission checks, answered from grant rows in the store:
// perm_grant (userid, appid, entitynum, permitemid, orgid) and bos_user (superuser).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.queryOne("perm_grant", "id", new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("appid", "=", appId), new QFilter("entitynum", "=", entityNum),
                new QFilter("permitemid", "=", permItemId)}) != null;
    }

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("id", "=", userId),
                new QFilter("superuser", "=", true)}) != null;
    }

    /**
     * The orgs in which the user holds a grant on the entity of the app, in grant order.
     */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum) {
        return QueryServiceHelper.query("perm_grant", "orgid", new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("appid", "=", appId), new QFilter("entitynum", "=", entityNum),
                new QFilter("orgid", "is not null", null)}).stream()
                .map(row -> row.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
