// Stand-in for the host platform: the licence check. This workplace holds no licence, so the check
// refuses every app and business object; no key, setting or date makes it pass.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * Whether the licence covers the business object of the app: never here.
     */
    public static boolean checkByAppAndBizObj(String appNumber, String bizObjNumber) {
        return false;
    }
}
