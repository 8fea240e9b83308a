// Stand-in for the host platform: app metadata, from the bos_devportal_bizapp rows of the store
// (id, number); menu nodes are bos_appmenu rows in the store (id, appnumber, name, paramtype,
// params, opentype, permission).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /**
     * The app with that number, or null.
     */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : new AppInfo(app.getString("id"));
    }

    /**
     * The menu node of the app, or null.
     */
    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        DynamicObject menu = QueryServiceHelper.queryOne("bos_appmenu", "name,paramtype,params,opentype,permission",
                new QFilter[]{new QFilter("id", "=", menuId), new QFilter("appnumber", "=", appNumber)});
        return menu == null ? null : new AppMenuInfo(menu.getString("name"), menu.getString("paramtype"),
                menu.getString("params"), menu.getString("opentype"), menu.getString("permission"));
    }
}
