/*
 * Checks the schedule that copies the platform task tables into the configured business task
 * tables. The configuration row maps task_task to hlcm_biztask and task_taskhistory to
 * hlcm_biztaskhis. A full sync runs when isBatchSync is absent and writes one
 * hstc_taskdatasyncrecord per source table. A batch sync touches only the ids passed in idList,
 * for one entity and one change type.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PocTaskSyncDataToBizScheduleTest {

    /**
     * Keys of the two task_task rows. seed sets them before each test so batch tests can pass them
     * in idList.
     */
    private Object task1;
    private Object task2;

    /**
     * Empties the store, then saves two tasks, one history row and the mapping configuration that
     * every run reads.
     */
    @BeforeEach
    void seed() {
        DataStore.clear();
        DynamicObject config = new DynamicObject("hstc_biztaskentity");
        config.set("taskentity", "hlcm_biztask");
        config.set("taskhistoryentity", "hlcm_biztaskhis");
        task1 = row("task_task", "first");
        task2 = row("task_task", "second");
        row("task_taskhistory", "done");
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static Object row(String entity, String subject) {
        DynamicObject row = new DynamicObject(entity);
        row.set("subject", subject);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getPkValue();
    }

    /**
     * Subjects are sorted so the assertions do not depend on the order the store returns rows in.
     */
    private static List<String> subjects(String entity) {
        return QueryServiceHelper.query(entity, "subject", null).stream()
                .map(r -> r.getString("subject")).sorted().collect(Collectors.toList());
    }

    private static void run(Map<String, Object> params) {
        new PocTaskSyncDataToBizSchedule().execute(RequestContext.get(), params);
    }

    @Test
    void fullSyncCopiesBothTaskTablesAndRecordsEachRun() {
        // No isBatchSync key means a full sync. sendMq "0" is the only parameter passed.
        run(Collections.singletonMap("sendMq", "0"));

        assertEquals(Arrays.asList("first", "second"), subjects("hlcm_biztask"));
        assertEquals(Collections.singletonList("done"), subjects("hlcm_biztaskhis"));
        List<DynamicObject> records = QueryServiceHelper.query("hstc_taskdatasyncrecord",
                "taskentitynumber,syncstatus,sendtoservice", null);
        // One record per source table, in the order task then history. Each one must end with
        // syncstatus "2" and sendtoservice "1".
        assertEquals(Arrays.asList("task_task", "task_taskhistory"),
                records.stream().map(r -> r.getString("taskentitynumber")).collect(Collectors.toList()));
        assertTrue(records.stream().allMatch(r -> "2".equals(r.getString("syncstatus"))
                && "1".equals(r.getString("sendtoservice"))));
    }

    @Test
    void batchSyncCopiesOrDeletesOnlyTheListedIds() {
        Map<String, Object> params = new HashMap<>();
        // The flag is the string "true", and the ids are joined with commas, here both task keys.
        params.put("isBatchSync", "true");
        params.put("taskEntityNumber", "task_task");
        params.put("dataChangeType", "update");
        params.put("idList", task1 + "," + task2);
        run(params);
        assertEquals(Arrays.asList("first", "second"), subjects("hlcm_biztask"));

        // A delete for task2 alone removes its copy and leaves "first". The history target stays
        // empty because a batch run only touches the named entity's table.
        params.put("dataChangeType", "delete");
        params.put("idList", String.valueOf(task2));
        run(params);
        assertEquals(Collections.singletonList("first"), subjects("hlcm_biztask"));
        assertEquals(Collections.emptyList(), subjects("hlcm_biztaskhis"));
    }

    @Test
    void aBatchSyncWithAParameterMissingDoesNothingAndAFailedOneThrowsWithTheServiceMessage() {
        // dataChangeType is left out, so the run must be a no-op: no copy and no sync record.
        Map<String, Object> params = new HashMap<>();
        params.put("isBatchSync", "true");
        params.put("taskEntityNumber", "task_task");
        params.put("idList", String.valueOf(task1));
        run(params);

        assertEquals(0, QueryServiceHelper.query("hstc_taskdatasyncrecord", "id", null).size());
        assertEquals(Collections.emptyList(), subjects("hlcm_biztask"));

        // An entity with no mapping makes the run throw a KDBizException. Its message ends with
        // the service's "Unknown task entity" text.
        params.put("taskEntityNumber", "task_unknown");
        params.put("dataChangeType", "update");
        KDBizException e = assertThrows(KDBizException.class, () -> run(params));
        assertTrue(e.getMessage().endsWith("Unknown task entity: task_unknown"), e.getMessage());
    }
}
