package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the HR applications through the platform's service dispatch.
 */
public class HRServiceHelper {

    private HRServiceHelper() {
    }

    /**
     * The resignation application (htm).
     */
    public static Object invokeHRHtmService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("hr", "htm", serviceName, methodName, args);
    }

    /**
     * The certificate application (soefam).
     */
    public static Object invokeSIHCSoefamService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("sihc", "soefam", serviceName, methodName, args);
    }
}
