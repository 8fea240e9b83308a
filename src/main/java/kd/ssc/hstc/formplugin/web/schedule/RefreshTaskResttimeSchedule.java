/*
 * Scheduled job that copies the current values of chosen task fields, resttime by default, onto
 * the rows of each registered task entity. doExecute walks the task tables returned by
 * BizTaskEntityService and skips any that BizTaskEntityUtil.isWhiteMainQuery rejects. For each
 * remaining entity it pages through the rows by ascending id and loads the task data from
 * TaskService for the same IDs. It then overwrites the named properties and saves each page.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;

public class RefreshTaskResttimeSchedule extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(RefreshTaskResttimeSchedule.class);

    /**
     * Page size for loading entity rows, which also bounds the id IN list sent to the task data
     * query.
     */
    private final static int BATCH_COUNT = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("RefreshTaskResttimeSchedule.execute start. map:{}", map);
        long start = System.currentTimeMillis();
        try {
            // Several properties may be named, separated by commas, such as "resttime,state". The
            // string is appended after "id," in both select lists and split to copy each property.
            String updateProperty = (String) map.getOrDefault("updateProperty", "resttime");

            doExecute(updateProperty);

            LOGGER.info("RefreshTaskResttimeSchedule.execute finish.");

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            LOGGER.info("RefreshTaskResttimeSchedule.execute end use time:{} ms.", (System.currentTimeMillis() - start));
        }
    }

    private void doExecute(String updateProperty) {
        DynamicObjectCollection taskDbTableDyColl = BizTaskEntityService.getInstance().queryAllDbTable();

        if(taskDbTableDyColl.isEmpty()){
            return;
        }

        for(DynamicObject taskDbTableDy : taskDbTableDyColl) {
            String taskentity = taskDbTableDy.getString("taskentity");
            if(!BizTaskEntityUtil.isWhiteMainQuery(taskentity)){
                continue;
            }

            doUpdateTask(taskentity, updateProperty);
        }
    }

    private void doUpdateTask(String taskentity, String updateProperty) {
        // Keyset paging: each page loads rows with id greater than the last one seen, sorted by
        // id. Rows are neither skipped nor repeated while earlier pages are being saved.
        long lastId = 0L;

        while (true) {
            DynamicObject[] taskentityDyArr = BusinessDataServiceHelper.load(taskentity,
                    "id," + updateProperty,
                    new QFilter[]{new QFilter("id", ">", lastId)},
                    "id",
                    BATCH_COUNT);

            if (taskentityDyArr.length == 0) {
                LOGGER.info("RefreshTaskResttimeSchedule.doUpdateTask end loop. taskentity:{}", taskentity);
                return;
            }

            doUpdateTask(taskentityDyArr, updateProperty);

            // A page shorter than 1000 means the end is reached, which saves one empty query. A
            // page of exactly 1000 rows still needs the next query to confirm the end.
            if (taskentityDyArr.length < BATCH_COUNT) {
                LOGGER.info("RefreshTaskResttimeSchedule.doUpdateTask last loop. taskentity:{}", taskentity);
                return;
            }

            lastId = taskentityDyArr[taskentityDyArr.length - 1].getLong("id");
        }
    }

    private void doUpdateTask(DynamicObject[] taskentityDyArr, String updateProperty) {
        List<Long> idList = Arrays.stream(taskentityDyArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        DynamicObjectCollection taskDyColl = TaskService.getInstance().queryTaskData(
                new QFilter[]{new QFilter("id", "in", idList)}, "id," + updateProperty, true);

        Map<Long, DynamicObject> taskDyMap = taskDyColl.stream()
                .collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), taskDy -> taskDy));

        String[] updatePropertyArr = updateProperty.split(",");
        for(DynamicObject taskentityDy : taskentityDyArr) {
            long taskId = taskentityDy.getLong("id");
            DynamicObject taskDy = taskDyMap.get(taskId);
            // A row with no matching task keeps its old values but is still passed to the update
            // below.
            if(taskDy == null) {
                continue;
            }

            for(String property : updatePropertyArr){
                taskentityDy.set(property, taskDy.get(property));
            }
        }

        // The whole page, up to 1000 rows, is saved in one call.
        SaveServiceHelper.update(taskentityDyArr);
    }
}
