/*
 * Scheduled job that asks the hstc RPC service ISSCTaskSyncDataService.syncData to sync task data,
 * either fully or for a given list of IDs. execute picks the mode from the isBatchSync job
 * parameter. Full mode sends one request for task_task and then one for task_taskhistory. Batch
 * mode forwards the entity, change type and ID list taken from the parameters. Both modes build a
 * parameter map, may flag it with sendToService, and hand it to doInvokeBizService, which throws
 * when the service reports failure.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.hstc.business.servicehelper.SSCServiceHelper;

public class PocTaskSyncDataToBizSchedule extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PocTaskSyncDataToBizSchedule.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("PocTaskSyncDataToBizSchedule.execute start. map:{}", map);
        long start = System.currentTimeMillis();
        try {
            String sendMq = (String) map.get("sendMq");
            // Boolean.parseBoolean gives false for a missing value or anything but "true", so full
            // sync is the default.
            boolean isBatchSync = Boolean.parseBoolean((String) map.get("isBatchSync"));
            LOGGER.info("PocTaskSyncDataToBizSchedule execute, sendMq:{}, isBatchSync:{}", sendMq, isBatchSync);

            if (isBatchSync) {
                doBatchExecute(sendMq, map);
            } else {
                doFullExecute(sendMq);
            }

            LOGGER.info("PocTaskSyncDataToBizSchedule.execute finish.");

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            LOGGER.info("PocTaskSyncDataToBizSchedule.execute end use time:{} ms.", (System.currentTimeMillis() - start));
        }
    }

    private void doFullExecute(String sendMq) {
        // The two requests run in order, and a failure on task_task throws before the
        // task_taskhistory request is sent.
        doFullExecute("task_task", sendMq);
        doFullExecute("task_taskhistory", sendMq);
    }

    private void doFullExecute(String taskEntityNumber, String sendMq) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskEntityNumber", taskEntityNumber);
        paramMap.put("isFullSync", true);

        paramSendToService(sendMq, paramMap);

        doInvokeBizService(paramMap);
    }

    private static void paramSendToService(String sendMq, Map<String, Object> paramMap) {
        // Only the exact string "0" adds sendToService "1". A null or any other sendMq leaves the
        // key out.
        if(StringUtils.equals("0", sendMq)) {
            paramMap.put("sendToService", "1");
        }
    }

    private void doBatchExecute(String sendMq, Map<String, Object> map) {
        String taskEntityNumber = (String) map.get("taskEntityNumber");
        String dataChangeType = (String) map.get("dataChangeType");
        String idListStr = (String) map.get("idList");

        LOGGER.info("PocTaskSyncDataToBizSchedule doBatchExecute, taskEntityNumber:{}, dataChangeType:{}, idList:{}",
                taskEntityNumber, dataChangeType, idListStr);

        // If any of the three parameters is missing, the batch run does nothing and raises no
        // error; only the log line above records it.
        if (StringUtils.isEmpty(taskEntityNumber) || StringUtils.isEmpty(dataChangeType) ||
                StringUtils.isEmpty(idListStr)) {
            return;
        }

        // idList holds comma-separated longs, so "101,102" becomes [101, 102]. A space or a
        // non-digit makes parseLong throw and fails the job.
        String[] idArr = idListStr.split(",");
        List<Long> idList = Arrays.stream(idArr).map(Long::parseLong).collect(Collectors.toList());

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskEntityNumber", taskEntityNumber);
        paramMap.put("isFullSync", false);
        paramMap.put("dataChangeType", dataChangeType);
        paramMap.put("idList", idList);

        paramSendToService(sendMq, paramMap);

        doInvokeBizService(paramMap);
    }

    private static void doInvokeBizService(Map<String, Object> paramMap) {
        try {
            Map<String, Object> result = (Map<String, Object>) SSCServiceHelper.invokeHSTCService(
                    "ISSCTaskSyncDataService", "syncData", new Object[]{paramMap});
            // String.valueOf lets success arrive as either a Boolean or a String. A missing key
            // becomes "null", which counts as failure.
            boolean success = Boolean.parseBoolean(String.valueOf(result.get("success")));
            String errorMsg = (String) result.getOrDefault("msg", "");

            if(!success){
                throw new KDBizException("PocTaskSyncDataToBizSchedule Invoke RPC service error! Message：" + errorMsg);
            }

            LOGGER.info("PocTaskSyncDataToBizSchedule Invoke RPC service success!");
        } catch (Exception e) {
            LOGGER.error("PocTaskSyncDataToBizSchedule Invoke RPC service error!", e);
            // Every exception caught here, including the KDBizException thrown just above, is
            // logged and rethrown to execute, which logs it again.
            throw e;
        }

    }
}
