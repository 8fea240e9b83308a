/*
 * Checks the to-do card of the biz home page. The card lists ME's tasks by priority, opens one on
 * a click, links to the pool and lets ME ask for a waiting task. task() saves one of ME's tasks
 * with a level and a receive time, which also forms its subject "t" plus that time, and returns
 * its id. column() reads the card's entry rows back.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class WbTodoTaskPluginTest {

    private final WorkbenchFixture fixture = new WorkbenchFixture();

    /**
     * receivetime is in epoch milliseconds; it orders tasks within a priority and makes each
     * subject distinct.
     */
    private long task(DynamicObject level, long receivetime, Object... more) {
        Object[] all = Stream.concat(Stream.of("tasklevelid", level, "receivetime", new Date(receivetime), "subject",
                "t" + receivetime), Stream.of(more)).toArray();
        return fixture.task("task_billclassifybase", fixture.activityType, ME, all);
    }

    private static List<Object> column(FormView card, String field) {
        return card.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void theCardListsMyTasksByPriorityOpensOneAndOffersMore() {
        // Priority 0 is listed before priority 1.
        DynamicObject urgent = save("task_tasklevel", "createorg", 50L, "priority", 0);
        DynamicObject normal = save("task_tasklevel", "createorg", 50L, "priority", 1);
        long late = task(normal, 2000L);
        long first = task(urgent, 3000L);
        long early = task(normal, 1000L);
        fixture.task("task_billclassifybase", fixture.activityType, OTHER);
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_todotask");
        // Rows run by priority, then by earlier receive time: the urgent task first, then the
        // normal ones at 1000 and 2000 ms. OTHER's task is absent.
        assertEquals(Arrays.asList(first, early, late), column(card, "id"));
        CardEntry entry = card.getControl("entryentity");
        // The level shows on the urgent row and not on the normal one.
        assertTrue(entry.isChildVisible(0, "tasklevelid"));
        assertFalse(entry.isChildVisible(1, "tasklevelid"));
        assertFalse(card.isVisible("lblmore"));
        assertFalse(card.isVisible("flexpanel_ask"));

        entry.clickHyperLink("subject", 0);
        FormView detail = card.getShownForms().get(0);
        assertEquals("hstc_taskapprove_acthr", detail.getFormShowParameter().getFormId());
        assertEquals(first, (long) detail.getFormShowParameter().getCustomParam("taskid"));
        // Deletes the third row's task behind the card's back, so clicking that row only posts a
        // tip.
        DataStore.delete("task_task", new Object[]{late});
        entry.clickHyperLink("subject", 2);
        assertEquals(1, card.getNotifications().size());
        assertTrue(card.getNotifications().get(0).startsWith("tip: "));

        // With the late task deleted, first, early and these 39 make 41 of ME's tasks. The
        // reopened card keeps 40 rows and shows the more link.
        for (int i = 0; i < 39; i++) {
            task(normal, 5000L + i);
        }
        card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_todotask");
        assertEquals(40, column(card, "id").size());
        assertTrue(card.isVisible("lblmore"));
        card.click("lblmore");
        ListShowParameter pool = (ListShowParameter) card.getShownForms().get(0).getFormShowParameter();
        assertEquals("task_billclassifybase", pool.getBillFormId());
        assertEquals("process", pool.getCustomParam("tab"));
    }

    @Test
    void askingForATaskGivesMeTheOldestWaitingOneAndLogsTheAnswer() {
        // No person, pool type 3 and state 1 make a task waiting for assignment, received at 1000
        // ms.
        long waiting = task(null, 1000L, "personid", 0L, "pooltype", "3", "state", "1");
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_todotask");
        assertTrue(card.isVisible("flexpanel_ask"));

        card.invokeOperation("ask");
        // The success notice names the task by its subject.
        assertEquals(Collections.singletonList("success: 已获取任务：t1000"), card.getNotifications());
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "personid,pooltype,state",
                new QFilter[]{new QFilter("id", "=", waiting)});
        // The task now belongs to ME, with pool type 1 and state 4.
        assertEquals(Arrays.asList(ME, "1", "4"), Arrays.asList(task.get("personid"), task.get("pooltype"), task.get("state")));
        card.invokeOperation("ask");
        assertEquals("tip: 当前没有待分配的任务。", card.getNotifications().get(1));
        // Both asks were logged under ME for task_task, including the second one that found
        // nothing.
        assertEquals(2, QueryServiceHelper.query("bos_log", "userid,bizobjid", null).stream()
                .filter(log -> log.getLong("userid") == ME && "task_task".equals(log.getString("bizobjid"))).count());

        // without a shared centre the card has none to ask in
        DataStore.delete("perm_grant", QueryServiceHelper.queryPrimaryKeys("perm_grant",
                new QFilter[]{new QFilter("entitynum", "=", "task_task")}, null, -1).toArray());
        card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_todotask");
        // With the task_task grants removed, asking ends in a single confirmation notice and opens
        // no form.
        card.invokeOperation("ask");
        assertEquals(1, card.getNotifications().size());
        assertTrue(card.getNotifications().get(0).startsWith("confirm: "));
        assertTrue(card.getShownForms().isEmpty());
    }
}
