package kd.ssc.hstc.business.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * User groups of a service centre (task_usergroup: createorg, entry entryentity of userfield and
 * teamleader).
 */
public class UserGroupService {

    private static final UserGroupService INSTANCE = new UserGroupService();

    public static UserGroupService getInstance() {
        return INSTANCE;
    }

    /**
     * The groups of the centre that the user leads; empty when none.
     */
    public static Set<Long> getManageGroup(String sscId, String userId) {
        return getLeaderGroups(new QFilter("createorg", "=", Long.valueOf(sscId)), Long.parseLong(userId));
    }

    /**
     * The groups (of the centre the filter names, or of all centres) with an entry row in which
     * the user is team leader.
     */
    static Set<Long> getLeaderGroups(QFilter orgFilter, long userId) {
        Set<Long> groupIds = new LinkedHashSet<>();
        for (DynamicObject group : BusinessDataServiceHelper.load("task_usergroup", "id,entryentity",
                new QFilter[]{orgFilter, new QFilter("entryentity.userfield", "=", userId)})) {
            for (DynamicObject member : group.getDynamicObjectCollection("entryentity")) {
                if (member.getLong("userfield") == userId && member.getBoolean("teamleader")) {
                    groupIds.add(group.getLong("id"));
                }
            }
        }
        return groupIds;
    }

    /**
     * The groups of the centre that have the user as a member, or null when none.
     */
    public static List<Long> getUsergroupIds(long sscId, long userId) {
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject group : BusinessDataServiceHelper.load("task_usergroup", "id", new QFilter[]{
                new QFilter("createorg", "=", sscId), new QFilter("entryentity.userfield", "=", userId)})) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds.isEmpty() ? null : groupIds;
    }

    /**
     * The enabled members (usestatus) of those groups, each once.
     */
    public List<Long> getGroupBosUsers(Set<Long> groupIds) {
        return groupUsers(new QFilter("id", "in", groupIds));
    }

    /**
     * The enabled members of all groups of the centre, each once.
     */
    public List<Long> getGroupBosUsers(Long sscId) {
        return groupUsers(new QFilter("createorg", "=", sscId));
    }

    /**
     * The groups with those ids, each with its name and its member entry (entryentity: userfield
     * as the user row, usestatus).
     */
    public DynamicObject[] queryUserGroupById(Set<Long> groupIds) {
        return BusinessDataServiceHelper.load("task_usergroup", "id,name,entryentity",
                new QFilter[]{new QFilter("id", "in", groupIds)});
    }

    private static List<Long> groupUsers(QFilter groupFilter) {
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject group : BusinessDataServiceHelper.load("task_usergroup", "id,entryentity", new QFilter[]{groupFilter})) {
            for (DynamicObject member : group.getDynamicObjectCollection("entryentity")) {
                if (member.getBoolean("usestatus") && member.getLong("userfield") != 0L) {
                    userIds.add(member.getLong("userfield"));
                }
            }
        }
        return new ArrayList<>(userIds);
    }
}
