// Stand-in for the shared-service platform: builds an operation-log entry of the current user.
package kd.bos.ext.ssc.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

public final class LogBuildUtil {

    private LogBuildUtil() {
    }

    public static AppLogInfo buildLogInfo(IFormView formView, String msg, Long orgId, String bizObjId, String opName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(orgId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }
}
