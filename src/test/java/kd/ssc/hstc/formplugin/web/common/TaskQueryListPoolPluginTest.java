/*
 * Exercises the task pool list of task_billclassifybase through TaskFixture: tasks are seeded with
 * a priority level and a receive time, the list is opened, and its rows and notifications are
 * checked. One test opens the list once before and once between addCache and removeCache on the
 * pool's FullBizTaskAppCache, so only the second view should carry the sync error. The other test
 * saves a permission item for export, expects the export click to be refused, grants the item on
 * task_task and then expects silence.
 */
package kd.ssc.hstc.formplugin.web.common;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCache;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCacheFactory;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class TaskQueryListPoolPluginTest {

    private static final String POOL = "task_billclassifybase";

    private final TaskFixture fixture = new TaskFixture();

    @Test
    void thePoolListsByPriorityThenReceiveTimeAndWarnsWhileASyncRuns() {
        // The three tasks are seeded out of display order: priority 0 comes before priority 1, and
        // between the two priority-1 tasks receive time 1000 precedes 2000, so the expected order
        // is urgent, early, late.
        long late = fixture.task(POOL, fixture.activityType, ME, "tasklevelid", row("task_tasklevel", "priority", 1),
                "receivetime", new Date(2000L));
        long urgent = fixture.task(POOL, fixture.activityType, ME, "tasklevelid", row("task_tasklevel", "priority", 0),
                "receivetime", new Date(3000L));
        long early = fixture.task(POOL, fixture.activityType, ME, "tasklevelid", row("task_tasklevel", "priority", 1),
                "receivetime", new Date(1000L));
        FullBizTaskAppCache sync = FullBizTaskAppCacheFactory.getFullBizTaskAppCache(POOL);

        ListView list = openList(POOL);
        // The two views differ only in whether the sync marker was present when they loaded, so
        // the marker is added after the first open and removed right after the second.
        sync.addCache("batch1");
        ListView whileSyncing = openList(POOL);
        sync.removeCache();

        assertEquals(Arrays.asList(urgent, early, late),
                list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(list.getNotifications().isEmpty());
        assertEquals(Collections.singletonList("error: 任务数据正在同步更新，请稍后刷新列表重试。"), whileSyncing.getNotifications());
        // The isPreview parameter set to "true" must yield no rows even though three tasks are
        // pending with ME.
        assertTrue(openList(POOL, "isPreview", "true").getRows().isEmpty());
    }

    @Test
    void aMappedItemNeedsItsPermissionAndExportDoesNothing() {
        // Saving the item without a grant is what makes the click fail; the expected message names
        // the export right on tasks.
        TaskFixture.save("perm_permitem", "id", "HSTC_TASK_EXPORT", "name", "导出");
        ListView list = openList(POOL);
        list.clickItem("tk_mytask_exportexcel");
        assertEquals(Collections.singletonList("error: 无“任务”的“导出”权限，请联系管理员。"), list.getNotifications());

        // The grant is on task_task rather than on the pool entity, and a fresh list is opened so
        // the second click runs against the new grant.
        TaskFixture.grant(ME, "task_task", "HSTC_TASK_EXPORT");
        list = openList(POOL);
        list.clickItem("tk_mytask_exportexcel");
        assertTrue(list.getNotifications().isEmpty());
    }
}
