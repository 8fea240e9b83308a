/*
 * Checks the task distribution card on the admin home page. It saves tasks for group members and
 * work calendar days for centre 50, then reads the card's labels and entry rows. These cover
 * today's to-do counts, counts by bill type, per-person counts with on-duty time, the on- and
 * off-duty tabs and the seven-day chart. Hyperlinks open the filtered task lists.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.at;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.formplugin.web.workbench.common.WorkBenchKDString;

class TaskDistributionPluginTest {

    /**
     * Supplies the user group, activity type and member set-up that the task and calendar helpers
     * use.
     */
    private final WorkbenchFixture fixture = new WorkbenchFixture();

    /**
     * For example, day(1, 600) is 10:00 yesterday.
     */
    private static LocalDateTime day(int daysAgo, int minutes) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay().plusMinutes(minutes);
    }

    /**
     * The defaults fill the first 14 slots (seven key/value pairs), and the extra pairs are copied
     * right after them. Changing the default pairs means changing 14 too.
     */
    private void task(long person, String state, LocalDateTime received, DynamicObject billType, Object... more) {
        Object[] all = Arrays.copyOf(new Object[]{"personid", WorkbenchFixture.user(person), "state", state,
                "firstreceivetime", at(received), "billtype", billType, "usergroup", fixture.group, "autoprocess", "0",
                "qualitysamplelibrary", 0L}, 14 + more.length);
        System.arraycopy(more, 0, all, 14, more.length);
        fixture.task("task_billclassifybase", fixture.activityType, person, all);
    }

    /**
     * A work calendar day of centre 50: level "1" centre, "2" group G1 or "3" a user of G1 (type
     * then the time type, "2" leave or "3" extra work, else the date type).
     */
    private void calendar(int daysAgo, String level, Long user, String type, String... times) {
        // A centre day (level "1") has no group. A user day (level "3") always gets date type "1"
        // and keeps the given type in the time entry's timetype; other levels keep it in datetype.
        DynamicObject date = row("task_workcalendar_date", "date", at(day(daysAgo, 0)), "level", level,
                "usergroup", "1".equals(level) ? null : fixture.group, "user", user, "datetype", "3".equals(level) ? "1" : type);
        // Two times fill only the morning span; four fill the afternoon too.
        date.getDynamicObjectCollection("timeentry").add(row("task_workcalendar_time", "timetype", "3".equals(level) ? type : "1",
                "begintimeam", times[0], "endtimeam", times[1], "begintimepm", times.length > 2 ? times[2] : null,
                "endtimepm", times.length > 2 ? times[3] : null));
        // The date is first put in a calendar row, and then a new centre-50 calendar is saved with
        // that date collection, so each call saves a calendar of its own.
        DynamicObject calendar = row("task_workcalendar", "ssccenter", 50L);
        calendar.getDynamicObjectCollection("dateentry").add(date);
        save("task_workcalendar", "ssccenter", 50L, "dateentry", calendar.get("dateentry"));
    }

    /**
     * Joins the chosen fields of each entry row with spaces, one string per row.
     */
    private static List<String> rows(FormView card, String entry, String... fields) {
        return card.getModel().getDataEntity().getDynamicObjectCollection(entry).stream()
                .map(r -> Arrays.stream(fields).map(r::getString).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /**
     * Multiplies the hours and minutes elapsed today by factor. For example, at 09:30 factor 2
     * gives 2 × 34200 = 68400 seconds, and timeStr(19, 0).
     */
    private static String dutyTime(int factor) {
        LocalTime now = LocalTime.now();
        int seconds = factor * (now.getHour() * 3600 + now.getMinute() * 60);
        return WorkBenchKDString.timeStr(seconds / 3600, seconds / 60 % 60);
    }

    @Test
    void theCardShowsTodaysToDoByBillTypeAndByPersonOnDutyWithTheWeekChartAndOpensTheTaskList() {
        fixture.userMember(OTHER);
        fixture.userMember(3L);
        DynamicObject a = save("task_taskbill", "name", "A");
        DynamicObject b = save("task_taskbill", "name", "B");
        task(OTHER, "4", day(0, 1), a);
        task(OTHER, "4", day(8, 600), a, "expirestate", "2");
        task(3L, "4", day(1, 600), b);
        task(OTHER, "5", day(1, 600), b);
        task(OTHER, "4", day(0, 1), a, "autoprocess", "1");
        task(OTHER, "6", day(1, 600), a, "pooltype", "2", "completetime", at(day(0, 5)));
        task(3L, "8", day(0, 2), a, "pooltype", "2", "completetime", at(day(0, 3)));
        // finished yesterday, so not left over for today
        task(OTHER, "6", day(2, 600), a, "pooltype", "2", "completetime", at(day(1, 5)));
        // Group G1 works the whole day today.
        calendar(0, "2", null, "1", "00:00", "23:59");
        // on leave from now: off duty though the group works all day
        calendar(0, "3", ME, "2", String.format("%tR", LocalTime.now()), "23:59");
        // User 3 has extra work all day today.
        calendar(0, "3", 3L, "3", "00:00", "23:59");
        calendar(6, "1", null, "1", "08:00", "12:00", "13:00", "17:00");
        // These are read before and after opening the card, so a minute that turns during the open
        // still matches one of the two.
        List<String> before = Arrays.asList(dutyTime(1), dutyTime(2));
        FormView card = card(openHome(portal(), "hstc_apphomeadmin", "bizadmin"), "hstc_wb_taskdistribution");
        List<String> after = Arrays.asList(dutyTime(1), dutyTime(2));

        // These are the labels for today's to-do, newly added, left-over and average counts.
        assertEquals(Arrays.asList("3", "1", "2", "1.00"), Arrays.stream(new String[]{"todonum", "addnum", "residuenum", "avgnum"})
                .map(key -> ((Label) card.getControl(key)).getText()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("A 2", "B 1"), rows(card, "billtypeentryentity", "taskbill", "taskbillnum"));
        // User 2 shows 2 doing, 1 pushed, 1 overdue and 1 done; user 3 shows 1, 0, 0 and 1.
        assertEquals(Arrays.asList("user2 2 1 1 1", "user3 1 0 0 1"),
                rows(card, "disentryentity", "username", "doingnum", "pushnum", "overduenum", "donenum"));
        List<String> times = rows(card, "disentryentity", "ondutytime");
        assertTrue(times.equals(before) || times.equals(after), times.toString());

        Tab duty = card.getControl("dutytab");
        // ME (user1) is on leave from now, so he appears only on the off-duty tab with no tasks.
        duty.selectTab("offdutyinfo");
        assertEquals(Arrays.asList("user1 0 0"), rows(card, "disentryentity", "username", "doingnum", "donenum"));
        duty.selectTab("ondutyinfo");
        assertEquals(2, rows(card, "disentryentity", "username").size());

        Chart chart = card.getControl("customchartap");
        // The chart has seven x points, one per day of the week that ends today.
        assertEquals(7, ((List<?>) chart.getXAxes().get(0).getPropValue("data")).size());
        assertArrayEquals(new Object[]{0, 1}, new Object[]{chart.getSeries().get(0).getData()[0], chart.getSeries().get(0).getData()[6]});
        assertEquals(3, chart.getSeries().get(1).getData()[6]);
        assertArrayEquals(new Object[]{new BigDecimal("0.33"), new BigDecimal("1.33")},
                new Object[]{chart.getSeries().get(2).getData()[0], chart.getSeries().get(2).getData()[6]});

        ((CardEntry) card.getControl("disentryentity")).clickHyperLink("overduenum", 0);
        // The overdue link on row 0, user 2, opens the task_administrate list.
        ListView overdue = (ListView) card.getShownForms().get(0);
        assertEquals("task_administrate", overdue.getFormShowParameter().getFormId());
        // the list shows user 2's overdue task that the link counted
        assertEquals(Arrays.asList("2 2"), overdue.getRows().stream()
                .map(r -> r.getString("personid.id") + " " + r.getString("expirestate")).collect(Collectors.toList()));
        ((CardEntry) card.getControl("billtypeentryentity")).clickHyperLink("taskbillnum", 0);
        // The bill type link on row 0, bill type A, passes A's key as the billtypeid custom
        // parameter.
        FormShowParameter list = card.getShownForms().get(1).getFormShowParameter();
        assertEquals(String.valueOf(a.getPkValue()), list.getCustomParam("billtypeid"));
    }

    @Test
    void extraWorkNowKeepsAPersonOnDutyWhenHisGroupHasNoCalendarThatDay() {
        fixture.userMember(3L);
        // The centre's calendar today covers only 00:00 to 00:01, and user 3's extra work covers
        // the whole day.
        calendar(0, "1", null, "1", "00:00", "00:01");
        calendar(0, "3", 3L, "3", "00:00", "23:59");

        FormView card = card(openHome(portal(), "hstc_apphomeadmin", "bizadmin"), "hstc_wb_taskdistribution");

        // Only user 3 is listed on duty.
        assertEquals(Collections.singletonList("user3"), rows(card, "disentryentity", "username"));
    }
}
