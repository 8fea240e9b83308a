package kd.ssc.hstc.business.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Which service centres a user may work in, and the roles a user holds in a centre.
 */
public class PermService {

    private static final PermService INSTANCE = new PermService();

    public static PermService getInstance() {
        return INSTANCE;
    }

    /**
     * The service centres (orgs) in which the user holds a right on the entity of the app; empty
     * when none.
     */
    public static List<Long> getAllPermSSC(long userId, String appNumber, String entityNumber) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appNumber, entityNumber);
    }

    /**
     * Whether the user holds one of the roles (by number) in the org: a perm_userrole row of
     * userid, rolenumber and orgid.
     */
    public boolean isAdminRole(String orgId, Long userId, String[] roleNumbers) {
        return QueryServiceHelper.queryOne("perm_userrole", "id", new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("orgid", "=", Long.valueOf(orgId)), new QFilter("rolenumber", "in", roleNumbers)}) != null;
    }
}
