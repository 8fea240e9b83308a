/*
 * Shared base for workbench card plugins that reads its context from the parent workbench page
 * rather than from the card. Each getter resolves the parent view from the parent page id and
 * converts one page-cache entry: the shared service centre id, the user group id, the serialised
 * group-id set, or one of two boolean flags.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 工作台卡片类公共plugin类
 */
public class WbCardCommonPlugin extends AbstractFormPlugin {

    /**
     * 获取shareCenterid
     *
     * @return shareCenterid
     */
    public long getSscId() {
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        return ObjectUtils.getLongValOfObject(parentView.getPageCache().get("sscid"));
    }

    /**
     * 获取usergroupid
     *
     * @return usergroupid，未设置时返回-1
     */
    public long getUsergroupId() {
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        Object usergroupid = parentView.getPageCache().get("usergroupid");
        // A missing or empty cache value maps to -1, which callers treat as no group selected.
        if(usergroupid == null || "".equals(usergroupid.toString())) {
            return -1;
        }
        return ObjectUtils.getLongValOfObject(parentView.getPageCache().get("usergroupid"));
    }

    /**
     * 具有处理权限的工作组id
     *
     * @return 工作组id集合
     */
    @SuppressWarnings ("unchecked")
    public Set<Long> getUserGroupIdSet() {
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // Returns an empty set when the parent view cannot be found or the cached string is empty;
        // otherwise it parses the JSON-serialised set.
        if(parentView == null){
            return new HashSet<>();
        }
        String groupIdSetStr = parentView.getPageCache().get("usergroupidset");
        if(StringUtils.isEmpty(groupIdSetStr)) {
            return new HashSet<>();
        }
        return (Set<Long>)SerializationUtils.fromJsonString(groupIdSetStr, Set.class);
    }

    /**
     * 是否系统管理员且拥有全部权限
     */
    public boolean isSysAdminAndAllRight() {
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        return ObjectUtils.getBooleanValOfObject(parentView.getPageCache().get("isSysAdminAndAllRight"));
    }


    /**
     * Reads the flag that switches cards between the leader view over the centre and the personal
     * view of the current user.
     */
    public boolean ifShowLeaderHomePage() {
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        return ObjectUtils.getBooleanValOfObject(parentView.getPageCache().get("ifShowLeaderHomePage"));
    }
}
