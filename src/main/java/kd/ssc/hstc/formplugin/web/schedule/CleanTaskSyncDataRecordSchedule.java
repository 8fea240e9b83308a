/*
 * Scheduled job that purges old hstc_taskdatasyncrecord rows. execute reads a retention period in
 * days from the job parameters, and doExecute deletes every record whose taskstarttime is at or
 * before now minus that many days. Deletion runs in batches of up to 1000 primary keys, querying
 * again after each delete until no matching key remains.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

public class CleanTaskSyncDataRecordSchedule extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CleanTaskSyncDataRecordSchedule.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("-------------CleanTaskSyncDataRecordSchedule.execute start. map:{}-------------", map);
        long start = System.currentTimeMillis();
        try {
            // Retention defaults to 7 days. The value must be a numeric string, since doExecute
            // parses it with Integer.parseInt.
            String day = (String) map.getOrDefault("day", "7");

            doExecute(day);

            LOGGER.info("-------------CleanTaskSyncDataRecordSchedule.execute finish.-------------");

        } catch (Exception e) {
            // Errors are logged and rethrown, so the job run itself fails instead of ending
            // quietly.
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            LOGGER.info("-------------CleanTaskSyncDataRecordSchedule.execute end use time:{} ms.-------------", (System.currentTimeMillis() - start));
        }
    }

    /**
     * Example: with day "7" and a run at noon, the cutoff is noon seven days earlier, and "0"
     * would remove everything started up to now.
     */
    private void doExecute(String day) {
        // 往前推 day 天
        Date filterDate = DateUtils.addDays(new Date(), -Integer.parseInt(day));

        // Each pass repeats the same filter rather than paging, because deleted rows no longer
        // match it.
        while (true) {
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("hstc_taskdatasyncrecord",
                    new QFilter[]{new QFilter("taskstarttime", "<=", filterDate)},
                    "", 1000);
            if (pkIds.isEmpty()) {
                return;
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("hstc_taskdatasyncrecord"),
                    pkIds.toArray(new Object[0]));
        }
    }
}
