package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the HR applications through the platform's service dispatch.
 */
public class HRServiceHelper {

    private HRServiceHelper() {
    }

    /**
     * The contract-management application (hlcm).
     */
    public static Object invokeHRHlcmService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("hr", "hlcm", serviceName, methodName, args);
    }
}
