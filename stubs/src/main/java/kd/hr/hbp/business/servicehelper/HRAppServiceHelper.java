// Stand-in for the HR platform: the HR apps, the bos_devportal_bizapp rows of the store whose
// cloud is "HR".
package kd.hr.hbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class HRAppServiceHelper {

    private HRAppServiceHelper() {
    }

    /**
     * The ids of the HR apps; the stand-in keeps no disabled apps, so the flag changes nothing.
     */
    public static Set<String> getAllHRAppIds(boolean onlyEnable) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("cloud", "=", "HR")})
                .stream().map(app -> app.getString("id")).collect(Collectors.toSet());
    }
}
