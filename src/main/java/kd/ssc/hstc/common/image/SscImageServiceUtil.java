package kd.ssc.hstc.common.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Image settings of the task bill types.
 */
public class SscImageServiceUtil {

    private SscImageServiceUtil() {
    }

    /**
     * Whether tasks of the bill type show the image button (task_taskbill.isimage).
     */
    public static boolean imageDisplayCtrlById(Long billTypeId) {
        DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "isimage",
                new QFilter[]{new QFilter("id", "=", billTypeId)});
        return billType != null && billType.getBoolean("isimage");
    }
}
