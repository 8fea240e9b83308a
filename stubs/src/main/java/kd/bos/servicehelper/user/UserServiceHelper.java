// Stand-in for the host platform: user data, from the bos_user rows of the store (picturefield).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /**
     * The avatar paths of those users that have one.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,picturefield",
                new QFilter[]{new QFilter("id", "in", userIds)})) {
            if (user.getString("picturefield") != null) {
                paths.put(user.getLong("id"), user.getString("picturefield"));
            }
        }
        return paths;
    }
}
