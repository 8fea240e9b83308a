/*
 * Checks the my-task counter cards: the supervisor card on the bizadmin home page and the
 * business-user card on the biz home page. Tasks default to group G1 outside any sample library.
 * Each test reads the counters as label texts, then clicks counters and inspects the list form
 * each click opens. last(card) picks the most recently opened form.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.labels;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class WbMyTaskCardsTest {

    private final WorkbenchFixture fixture = new WorkbenchFixture();

    /**
     * Defaults to sample library 0 and group G1; later pairs, such as usergroup, give other
     * values.
     */
    private void task(long person, Object... more) {
        Object[] all = Stream.concat(Stream.of("qualitysamplelibrary", 0L, "usergroup", fixture.group), Stream.of(more)).toArray();
        fixture.task("task_billclassifybase", fixture.activityType, person, all);
    }

    /**
     * The most recently shown form; throws when the card has shown none.
     */
    private static FormView last(FormView card) {
        return card.getShownForms().get(card.getShownForms().size() - 1);
    }

    private static FormShowParameter opened(FormView card) {
        return last(card).getFormShowParameter();
    }

    /**
     * The states of the rows of the list that the card opened last.
     */
    private static List<String> states(FormView card) {
        return ((ListView) last(card)).getRows().stream().map(row -> row.getString("state")).collect(Collectors.toList());
    }

    @Test
    void theSupervisorCountsTheTasksOfHisGroupsAndACounterOpensTheTaskManagementList() {
        task(OTHER, "pooltype", "3", "state", "1");
        task(OTHER, "pooltype", "3", "state", "3");
        task(ME, "state", "4");
        task(OTHER, "state", "4", "expirestate", "2");
        task(OTHER, "state", "5");
        task(OTHER, "pooltype", "2", "completetime", new Date());
        task(OTHER, "state", "4", "usergroup", WorkbenchFixture.userGroup(50L, "G8", OTHER, true));
        task(OTHER, "state", "4", "qualitysamplelibrary", 9L);
        FormView card = card(openHome(portal(), "hstc_apphomeadmin", "bizadmin"), "hstc_wb_mytaskadmin");
        // Both pool-3 tasks wait for assignment. Of the four state-4 tasks, only ME's and OTHER's
        // overdue one count as waiting; the G8 task and the sample-library-9 task are left out.
        // The state-5 task counts as pending.
        assertEquals(Arrays.asList("2", "1", "2", "1", "1", "1"), labels(card, "lblnumwaitassign", "lblnumassignerror",
                "lblnumwaitdeal", "lblnumouttime", "lblnumpending", "lblnumtodaydone"));

        card.click("lblnumpending");
        ListShowParameter list = (ListShowParameter) opened(card);
        assertEquals("task_administrate", list.getFormId());
        assertEquals("task_task", list.getBillFormId());
        assertEquals("任务管理", list.getCaption());
        // Pending opens the management list on pool type 1 in centre 50.
        assertEquals("1", list.getCustomParam("pooltype"));
        assertEquals(50L, (long) list.getCustomParam("sscid"));
        // the list shows the paused task that the counter counted
        assertEquals(Arrays.asList("5"), states(card));
        // The overdue counter passes expire state 2. The waiting-for-assignment counter passes
        // pool type 0 and no extra filter.
        card.click("lblnumouttime");
        assertEquals("2", opened(card).getCustomParam("expire"));
        card.click("lblnumwaitassign");
        assertEquals("0", opened(card).getCustomParam("pooltype"));
        assertNull(opened(card).getCustomParam("qfilter"));
    }

    @Test
    void theBusinessUserCountsHisTasksAgainstTheLastWorkingDayAndACounterOpensTheTaskPool() {
        task(ME, "state", "4");
        task(ME, "state", "4", "expirestate", "2");
        task(ME, "state", "5");
        task(OTHER, "state", "4");
        task(ME, "pooltype", "2", "completetime", new Date());
        task(ME, "pooltype", "2", "completetime", new Date());
        // Steps back from yesterday over Saturdays and Sundays only, so a Monday run lands on
        // Friday.
        LocalDate lastWorkingDay = LocalDate.now().minusDays(1);
        while (lastWorkingDay.getDayOfWeek() == DayOfWeek.SATURDAY || lastWorkingDay.getDayOfWeek() == DayOfWeek.SUNDAY) {
            lastWorkingDay = lastWorkingDay.minusDays(1);
        }
        task(ME, "pooltype", "2", "completetime", Date.from(lastWorkingDay.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_mytaskbiz");
        // ME has three open tasks: state 4, overdue state 4 and paused state 5. Two were done
        // today against one on the last working day, a gain of 1, so the up arrow shows. OTHER's
        // task is not counted.
        assertEquals(Arrays.asList("3", "1", "1", "2", "1"), labels(card, "lblnumwaitdeal", "lblnumpending",
                "lblnumouttime", "lblnumtodaydone", "lblnumthanlastday"));
        assertTrue(card.isVisible("vectorapup"));
        assertFalse(card.isVisible("vectorapdown"));

        card.click("lblnumouttime");
        ListShowParameter pool = (ListShowParameter) opened(card);
        assertEquals("task_billclassifybase", pool.getBillFormId());
        assertEquals("process", pool.getCustomParam("tab"));
        // The overdue counter opens the pool on its process tab, listing only the overdue task.
        assertEquals(Arrays.asList("4"), states(card));
        card.click("lblnumtodaydone");
        assertEquals("completed", opened(card).getCustomParam("tab"));
    }
}
