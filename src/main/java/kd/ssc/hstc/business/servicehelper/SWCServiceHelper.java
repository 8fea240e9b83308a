package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the salary applications through the platform's service dispatch.
 */
public class SWCServiceHelper {

    private SWCServiceHelper() {
    }

    /**
     * The payroll data-intake application (hpdi).
     */
    public static Object invokeHPDIService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("swc", "hpdi", serviceName, methodName, args);
    }

    /**
     * The income-proof application (hcss).
     */
    public static Object invokeHCSSService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("swc", "hcss", serviceName, methodName, args);
    }
}
