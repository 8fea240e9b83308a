package kd.ssc.hstc.business.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the task operations home page.
 */
public class AppHomeService {

    private static final AppHomeService INSTANCE = new AppHomeService();

    public static AppHomeService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the user gets the leader home page: the user leads at least one user group.
     */
    public boolean ifShowLeaderHomePage(long userId) {
        return !UserGroupService.getLeaderGroups(null, userId).isEmpty();
    }

    /**
     * Whether the centre works with team leaders (task parameter "isopenteamleader" of the
     * centre): then only the groups a user leads count as the user's groups.
     */
    public static boolean isOpenTeamleader(String orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("task_paramcontrol", "value", new QFilter[]{
                new QFilter("name", "=", "isopenteamleader"), new QFilter("sscid", "=", Long.valueOf(orgId))});
        return param != null && Boolean.parseBoolean(param.getString("value"));
    }
}
