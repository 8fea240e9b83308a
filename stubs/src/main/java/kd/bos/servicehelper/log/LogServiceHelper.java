// Stand-in for the host platform: the operation log, kept as bos_log rows in the store.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject log = new DynamicObject("bos_log");
        log.set("userid", logInfo.getUserID());
        log.set("bizappid", logInfo.getBizAppID());
        log.set("bizobjid", logInfo.getBizObjID());
        log.set("orgid", logInfo.getOrgID());
        log.set("optime", logInfo.getOpTime());
        log.set("clienttype", logInfo.getClientType());
        log.set("clientip", logInfo.getClientIP());
        log.set("opname", logInfo.getOpName());
        log.set("opdescription", logInfo.getOpDescription());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
