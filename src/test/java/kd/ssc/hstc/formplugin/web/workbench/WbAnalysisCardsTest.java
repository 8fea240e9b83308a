/*
 * Drives the workbench analysis cards through a portal and the biz or bizadmin home page, and
 * checks what they show: the hourly activity chart, the group ranking, the overdue and progress
 * pies, and the day-over-day situation. A fresh WorkbenchFixture per test saves centres 50 to 52
 * with ME's grants and makes ME leader of group G1. Each test saves its tasks, opens the home page
 * and finds the card by its page id. The expected figures are traced from those rows, and in them
 * a coefficient of 0 weighs like 1.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.at;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.labels;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;

class WbAnalysisCardsTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts from its own fixture
     * rows.
     */
    private final WorkbenchFixture fixture = new WorkbenchFixture();

    /**
     * Minutes after today's local midnight, so today(1) is 00:01 and stays on today whatever hour
     * the test runs.
     */
    private static LocalDateTime today(int minutes) {
        return LocalDate.now().atStartOfDay().plusMinutes(minutes);
    }

    /**
     * A task of group G1 in centre 50, in progress, or finished when "pooltype" is "2".
     */
    private void task(long person, Object... more) {
        // The defaults, group G1 and coefficient 1, come first and the caller's pairs follow them;
        // tests pass coefficient or usergroup again to get other values.
        Object[] all = Stream.concat(Stream.of("usergroup", fixture.group, "coefficient", 1), Stream.of(more)).toArray();
        fixture.task("task_billclassifybase", fixture.activityType, person, all);
    }

    @Test
    void theActivityChartPutsNewAndHandledAmountsIntoHourlyBuckets() {
        // The next full hour is the chart's last label, and a bucket labelled H holds the hour
        // ending at H. So end minus 90 minutes lands in bucket 22 and end minus 150 in bucket 21.
        LocalDateTime end = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1);
        task(ME, "createtime", at(end.minusMinutes(90)), "coefficient", 0);
        task(OTHER, "createtime", at(end.minusMinutes(150)), "coefficient", 2);
        task(OTHER, "pooltype", "2", "createtime", at(end.minusMinutes(90)), "completetime", at(end.minusMinutes(30)));
        // Group G8 is led by OTHER, not ME, and the expected sums leave its task out.
        task(OTHER, "createtime", at(end.minusMinutes(90)), "usergroup", WorkbenchFixture.userGroup(50L, "G8", OTHER, true));
        FormView card = card(openHome(portal(), "hstc_apphomeadmin", "bizadmin"), "hstc_wb_activity");

        PointLineChart chart = card.getControl("pointlinechart");
        List<?> hours = (List<?>) chart.getXAxes().get(0).getPropValue("data");
        assertEquals(24, hours.size());
        assertEquals(end.format(DateTimeFormatter.ofPattern("HH:mm")), hours.get(23));
        Number[] created = chart.getSeries().get(0).getData();
        Number[] handled = chart.getSeries().get(1).getData();
        // Bucket 21 holds the coefficient-2 task, giving 2. Bucket 22 holds ME's coefficient-0
        // task, counted as 1, plus the finished task's 1, giving 2. The total is 4.
        assertArrayEquals(new Number[]{2, 2, 0}, Arrays.copyOfRange(created, 21, 24));
        assertEquals(4, Arrays.stream(created).mapToInt(Number::intValue).sum());
        // Only the finished task's completion, 30 minutes before the end, lands in a handled
        // bucket, the last one.
        assertArrayEquals(new Number[]{0, 0, 1}, Arrays.copyOfRange(handled, 21, 24));
        assertEquals(5, chart.getYAxes().get(0).getPropValue("max"));
        assertEquals("新增量", chart.getSeries().get(0).getPropValue("name"));
    }

    /**
     * Joins one ranking row as "name value percent%", with the percent taken from the row's
     * progress bar.
     */
    private static String row(FormView card, int i) {
        return ((Label) card.getControl("username" + i)).getText() + " " + ((Label) card.getControl("lblcosttime" + i)).getText()
                + " " + ((ProgressBar) card.getControl("progressbar" + i)).getPercent() + "%";
    }

    @Test
    void theRankingPlacesMeAmongMyGroupByAmountOrByTimePerTask() {
        // ME also joins a second group, G1b, as a plain member, yet the ranking lists only G1's
        // three members: ME, OTHER and user 3.
        WorkbenchFixture.userGroup(50L, "G1b", ME, false);
        fixture.userMember(OTHER);
        fixture.userMember(3L);
        Date now = new Date();
        task(ME, "pooltype", "2", "completetime", now, "coefficient", 2, "costwaittime", new BigDecimal("3"));
        task(ME, "pooltype", "2", "completetime", now, "costwaittime", new BigDecimal("1.5"));
        task(OTHER, "pooltype", "2", "completetime", now, "coefficient", 0, "costwaittime", new BigDecimal("0.5"));
        // Group 0 lies outside G1, so this coefficient-9 task is left out of OTHER's figures.
        task(OTHER, "pooltype", "2", "completetime", now, "coefficient", 9, "usergroup", 0L);
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_effrank");
        // By amount, ME has 2 + 1 = 3, OTHER's coefficient-0 task counts 1 and user 3 has none.
        // Each percent is the value over the leader's, so 1/3 gives 33%.
        assertEquals(Arrays.asList("user1 3.00 100%", "user2 1.00 33%", "user3 0.00 0%"),
                Arrays.asList(row(card, 1), row(card, 2), row(card, 3)));
        assertEquals("1", ((Label) card.getControl("lblcurrentseq")).getText());
        assertFalse(card.isVisible("flextop4"));

        ((Tab) card.getControl("tabranktype")).selectTab("efficiencyrank");
        // By time per task, the value is wait time over weighted amount: ME (3 + 1.5) / 3 = 1.50
        // and OTHER 0.5 / 1 = 0.50. The smaller comes first, 0.5 / 1.5 gives 33%, and user 3 with
        // no task gets no row.
        assertEquals(Arrays.asList("user2 0.50 33%", "user1 1.50 100%"), Arrays.asList(row(card, 1), row(card, 2)));
        assertEquals("2", ((Label) card.getControl("lblcurrentseq")).getText());
        assertFalse(card.isVisible("flextop3"));

        // Order "2" puts the larger time first, so ME leads, and lbltop1 then reads 2.
        card.getModel().setValue("orderseq", "2");
        assertEquals(Arrays.asList("user1 1.50 100%", "2"), Arrays.asList(row(card, 1), ((Label) card.getControl("lbltop1")).getText()));
    }

    /**
     * Reads the first pie series back as "name value" strings.
     */
    private static List<Object> slices(FormView card) {
        PieSeries series = (PieSeries) ((PieChart) card.getControl("piechartap")).getSeries().get(0);
        return Arrays.stream(series.getItems()).map(item -> item.getName() + " " + item.getValue()).collect(Collectors.toList());
    }

    @Test
    void theOverdueAndProgressPiesCountMyTasksOfThePeriod() {
        // ME's three open tasks carry expire states 2, 3 and 1. The pool-3 task, OTHER's task and
        // the finished one show what each card counts or leaves out.
        task(ME, "expirestate", "2");
        task(ME, "expirestate", "3");
        task(ME, "expirestate", "1");
        task(ME, "pooltype", "3", "expirestate", "2");
        task(OTHER, "expirestate", "2");
        task(ME, "pooltype", "2", "completetime", new Date(), "expirestate", "2");
        FormView home = openHome(portal(), "hstc_apphomebiz", "biz");
        FormView overdue = card(home, "hstc_wb_overdueratio");
        // Four of ME's tasks count here, two of them in state 2, so 2/4 = 50.00% and 1/4 = 25.00%
        // each; OTHER's task is left out.
        assertEquals(Arrays.asList("50.00%", "25.00%", "25.00%", "2", "1", "1"), labels(overdue, "lblratioovered",
                "lblratiotoover", "lblrationoover", "lblcountovered", "lblcounttoover", "lblcountnoover"));
        assertEquals(Arrays.asList("已超期 2", "即将超期 1", "未超期 1"), slices(overdue));
        FormView progress = card(home, "hstc_wb_proanalysis");
        // Progress counts all five of ME's tasks: the pool-3 task waits for assignment, three are
        // being handled and one is done. That gives 1/5 = 20.00% and 3/5 = 60.00%.
        assertEquals(Arrays.asList("20.00%", "60.00%", "20.00%", "1", "3", "1"), labels(progress, "lblratiowaitassign",
                "lblratiowaitdeal", "lblratiodone", "lblcountwaitassign", "lblcountwaitdeal", "lblcountdone"));
        // The pie has no slice for waiting-for-assignment, matching the hidden panel checked next.
        assertEquals(Arrays.asList("处理中 3", "已完成 1"), slices(progress));
        assertFalse(progress.isVisible("flexwaitassign"));

        // The first of this month falls in the month; the day before it does not.
        task(ME, "pooltype", "2", "completetime", at(LocalDate.now().withDayOfMonth(1).atStartOfDay()), "expirestate", "1");
        task(ME, "pooltype", "2", "completetime", at(LocalDate.now().withDayOfMonth(1).minusDays(1).atStartOfDay()));
        ((Tab) overdue.getControl("tabdaterangetype")).selectTab("thismonth");
        // The month adds the finished, not-overdue task to the overdue card, so 2, 1 and 2 of 5
        // give 40%, 20% and 40%.
        assertEquals(Arrays.asList("40.00%", "20.00%", "40.00%"), labels(overdue, "lblratioovered", "lblratiotoover", "lblrationoover"));
        ((Tab) progress.getControl("tabdaterangetype")).selectTab("thismonth");
        // Progress gains one done task while last month's is left out: 3 of 6 handled is 50.00%,
        // and 2 of 6 done is 33.33%.
        assertEquals(Arrays.asList("50.00%", "33.33%", "2"), labels(progress, "lblratiowaitdeal", "lblratiodone", "lblcountdone"));
    }

    @Test
    void theSituationComparesMyReceivedDoneAndRateWithThePreviousDayAndRanksMeInMyGroup() {
        fixture.userMember(OTHER);
        fixture.userMember(3L);
        // A fixed 10:00 yesterday keeps the receive and completion times wholly on the previous
        // day.
        LocalDateTime yesterday = LocalDate.now().minusDays(1).atTime(10, 0);
        task(ME, "receivetime", at(today(1)));
        task(ME, "pooltype", "2", "receivetime", at(yesterday), "completetime", at(today(1)));
        task(ME, "pooltype", "2", "receivetime", at(yesterday), "completetime", at(yesterday.plusHours(1)));
        task(ME, "pooltype", "2", "receivetime", at(today(2)), "completetime", at(today(3)));
        task(OTHER, "receivetime", at(today(1)));
        // OTHER finishes three of the four tasks received today, a rate of 0.75.
        for (int i = 0; i < 3; i++) {
            task(OTHER, "pooltype", "2", "receivetime", at(today(2)), "completetime", at(today(3)));
        }
        // still open: one received early yesterday, one long before yesterday that counts in neither day
        task(ME, "receivetime", at(LocalDate.now().minusDays(1).atTime(0, 5)));
        task(ME, "receivetime", at(LocalDate.now().minusDays(10).atTime(10, 0)));
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_situation");
        // ME received 2 today against 3 yesterday (two at 10:00 and one at 00:05): (2 - 3) / 3 =
        // -33.33%, so the down arrow shows. The top figure fits the share of the three members
        // ranked below ME: second behind OTHER's 4 leaves 1 of 3, 33%.
        assertEquals(Arrays.asList("2", "-33.33%", "33%"), labels(card, "lblcurrreceivenum", "lblreceiveratio", "lblcurrreceivetop"));
        assertTrue(card.isVisible("vectorapdownreceive") && !card.isVisible("vectorapupreceive"));
        // Done today is 2 against 1 yesterday, +100.00%, and ME again ranks second, behind OTHER's
        // 3.
        assertEquals(Arrays.asList("2", "100.00%", "33%"), labels(card, "lblcurrdonenum", "lbldoneratio", "lblcurrdonetop"));
        assertTrue(card.isVisible("vectorapupdone") && !card.isVisible("vectorapdowndone"));
        // the rate went from 1 of 3 (0.33) to 2 of 2
        assertEquals(Arrays.asList("1.00", "203.03%", "67%"), labels(card, "lblcurrefficiency", "lblefficiencyratio", "lblefficiencytop"));
        // The ratio divides by the rounded 0.33: (1.00 - 0.33) / 0.33 = 203.03%. ME's 1.00 beats
        // OTHER's 0.75, so ME ranks first with 2 of 3 below, 67%.
        assertTrue(card.isVisible("vectorapupefficiency") && !card.isVisible("vectorapdownefficiency"));
    }
}
