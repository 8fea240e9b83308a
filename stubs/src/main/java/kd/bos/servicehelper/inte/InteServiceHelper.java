// Stand-in for the host platform: the international settings of an org; its time zone is the
// bos_org row's "timezone" reference (a row with a number), or null.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static DynamicObject getOrgTimezone(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : (DynamicObject) org.get("timezone");
    }
}
