package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the HR applications through the platform's service dispatch.
 */
public class HRServiceHelper {

    private HRServiceHelper() {
    }

    /**
     * The onboarding application (hom).
     */
    public static Object invokeHRHomService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("hr", "hom", serviceName, methodName, args);
    }

    /**
     * The contract-management application (hlcm).
     */
    public static Object invokeHRHlcmService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("hr", "hlcm", serviceName, methodName, args);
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
