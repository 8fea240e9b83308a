package kd.ssc.hstc.business.taskdatasync.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;

/**
 * Helpers over the business task entity configuration.
 */
public class BizTaskEntityUtil {

    private BizTaskEntityUtil() {
    }

    /**
     * The main business task entity of a list's bill: the configured taskentity whose history
     * entity the bill is, else the bill itself.
     */
    public static String getMainEntityFormId(String billFormId) {
        DynamicObject config = QueryServiceHelper.queryOne(BizTaskEntityService.ENTITY, "taskentity",
                new QFilter[]{new QFilter("taskhistoryentity", "=", billFormId)});
        return config == null ? billFormId : config.getString("taskentity");
    }

    /**
     * Whether the business task entity is on the whitelist of entities queried as main task tables
     * (its configuration has whitemainquery ticked).
     */
    public static boolean isWhiteMainQuery(String taskentity) {
        DynamicObject config = QueryServiceHelper.queryOne(BizTaskEntityService.ENTITY, "whitemainquery",
                new QFilter[]{new QFilter("taskentity", "=", taskentity)});
        return config != null && config.getBoolean("whitemainquery");
    }
}
