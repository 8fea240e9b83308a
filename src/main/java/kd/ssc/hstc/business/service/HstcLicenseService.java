package kd.ssc.hstc.business.service;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Licence checks of the task centre app (hstc), over the platform's licence check.
 */
public class HstcLicenseService {

    private static final HstcLicenseService INSTANCE = new HstcLicenseService();

    public static HstcLicenseService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the licence covers the business object (a form or entity number) of the app.
     */
    public boolean checkLicenseByBizObj(String bizObjNumber) {
        return LicenseServiceHelper.checkByAppAndBizObj("hstc", bizObjNumber);
    }
}
