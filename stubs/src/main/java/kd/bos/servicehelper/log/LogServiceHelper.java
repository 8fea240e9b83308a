// Stand-in for the host platform: the operation log, kept as bos_applog rows in the store (user,
// org, business object, operation name and description).
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject row = new DynamicObject("bos_applog");
        row.set("userid", logInfo.getUserID());
        row.set("orgid", logInfo.getOrgID());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
