/*
 * Builds an AppLogInfo record for one user operation and returns it without saving it. It fills
 * the user, client type and login IP from the current request context. The business application id
 * is resolved through the application metadata cache, and the current system time comes from
 * TimeService. The caller supplies the message, organization, business object and operation name.
 */
package kd.ssc.hstc.formplugin.web.detail.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;

/**
 * @description：log日志构造类
 */
public class LogBuildUtil
{
    /**
     * 构造详细日志
     * @return 详细日志
     */
    public static AppLogInfo buildLogInfo(IFormView formView, String msg, Long orgId, String bizObjId,String opName)
    {
        AppLogInfo logInfo = new AppLogInfo();
        // 设置日志的主业务记录相关属性
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        String appNumber = formView.getFormShowParameter().getAppId();
        // A single space is used as the app id when the form has no app number or the cache has no
        // entry for it.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber))
        {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo)
            {
                // Stores the application's id rather than the app number read from the show
                // parameter.
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        
        logInfo.setBizObjID(bizObjId);
        
        logInfo.setOrgID(orgId);
        // 操作时间
        TimeService timeService = new TimeService();
        // The operation time comes from the system time service, not from the local clock.
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        // 该操作发起时所选的客户端类型。
        logInfo.setClientType(RequestContext.get().getClient());
        // 执行该操作所在的客户端 IP 地址。
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // 设置操作名称
        logInfo.setOpName(opName);
        // 操作的详细信息描述。
        logInfo.setOpDescription(msg);
        return logInfo;
    }
    
}
