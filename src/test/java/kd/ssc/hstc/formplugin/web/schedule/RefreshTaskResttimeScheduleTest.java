/*
 * Checks the schedule that copies resttime from task_task into the business task tables whose
 * configuration has whitemainquery set. Rows are matched by id, and only resttime is written.
 */
package kd.ssc.hstc.formplugin.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RefreshTaskResttimeScheduleTest {

    /**
     * Saves one row from alternating key and value arguments, so the argument count must be even.
     */
    private static void save(String entity, Object... keysAndValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void copiesResttimeIntoWhitelistedBusinessTaskEntitiesInBatches() {
        DataStore.clear();
        // hlcm_biztask is whitelisted and hom_biztask is not, so only the first table is updated.
        save("hstc_biztaskentity", "taskentity", "hlcm_biztask", "whitemainquery", true);
        save("hstc_biztaskentity", "taskentity", "hom_biztask", "whitemainquery", false);
        // Ids 1 to 1001 get a source resttime of id × 10, more than a thousand rows, so the copy
        // must go on past a first batch.
        for (long id = 1; id <= 1001; id++) {
            save("task_task", "id", id, "resttime", id * 10);
            save("hlcm_biztask", "id", id, "resttime", 0L, "subject", "s" + id);
            save("hom_biztask", "id", id, "resttime", 0L);
        }
        // Id 5000 has no task_task row, so it has nothing to copy and must keep its 7.
        save("hlcm_biztask", "id", 5000L, "resttime", 7L);

        new RefreshTaskResttimeSchedule().execute(RequestContext.get(), Collections.emptyMap());

        // With no filter the first saved row, id 1, is read, and 1 × 10 = 10.
        assertEquals(10L, QueryServiceHelper.queryOne("hlcm_biztask", "resttime", null).get("resttime"));
        DynamicObject last = QueryServiceHelper.queryOne("hlcm_biztask", "resttime,subject",
                new QFilter[]{new QFilter("id", "=", 1001L)});
        // The last id gets 1001 × 10 = 10010, and its subject "s1001" is kept, so no other field
        // is overwritten.
        assertEquals(10010L, last.get("resttime"));
        assertEquals("s1001", last.get("subject"));
        assertEquals(7L, QueryServiceHelper.queryOne("hlcm_biztask", "resttime",
                new QFilter[]{new QFilter("id", "=", 5000L)}).get("resttime"));
        // The hom_biztask rows keep 0 because that table is not whitelisted.
        assertEquals(0L, QueryServiceHelper.queryOne("hom_biztask", "resttime", null).get("resttime"));
    }
}
