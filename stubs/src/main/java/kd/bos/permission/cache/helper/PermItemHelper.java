// Stand-in for the host platform: permission item names, from perm_permitem rows (id, name).
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermItemHelper {

    private PermItemHelper() {
    }

    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "name",
                new QFilter[]{new QFilter("id", "=", permItemId)});
        return item == null ? permItemId : item.getString("name");
    }
}
