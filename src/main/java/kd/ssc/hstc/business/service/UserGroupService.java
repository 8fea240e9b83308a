package kd.ssc.hstc.business.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads user groups (task_usergroup) with their members.
 */
public class UserGroupService {

    private static final UserGroupService INSTANCE = new UserGroupService();

    public static UserGroupService getInstance() {
        return INSTANCE;
    }

    /**
     * The groups with those ids, each with its name and its member entry (entryentity: userfield
     * as the user row, usestatus).
     */
    public DynamicObject[] queryUserGroupById(Set<Long> groupIds) {
        return BusinessDataServiceHelper.load("task_usergroup", "id,name,entryentity",
                new QFilter[]{new QFilter("id", "in", groupIds)});
    }
}
