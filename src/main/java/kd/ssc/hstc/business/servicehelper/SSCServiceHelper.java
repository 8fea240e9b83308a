package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the task centre (app hstc) through the platform's service dispatch.
 */
public class SSCServiceHelper {

    private SSCServiceHelper() {
    }

    public static Object invokeHSTCService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("ssc", "hstc", serviceName, methodName, args);
    }
}
