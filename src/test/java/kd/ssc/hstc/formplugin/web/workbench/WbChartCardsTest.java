/*
 * Checks the chart cards of the biz home page: the amount-and-time chart, its overdue variant and
 * the top five bill types by cost time. done() saves each task as finished by a given person at a
 * given time in centre 50. The tests then set the card's date range or switch its tab, and read
 * back the series, axes and ranking rows. Every expected figure counts ME's tasks only.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.at;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class WbChartCardsTest {

    private final WorkbenchFixture fixture = new WorkbenchFixture();

    /**
     * Pads the five default pairs with room for the caller's pairs and copies those in from index
     * 10, so the caller's keys follow the defaults.
     */
    private void done(long person, Date completetime, Object... more) {
        Object[] all = Arrays.copyOf(new Object[]{"pooltype", "2", "completetime", completetime, "sscid", 50L,
                "qualitysamplelibrary", 0L, "coefficient", 1}, 10 + more.length);
        System.arraycopy(more, 0, all, 10, more.length);
        fixture.task("task_billclassifybase", fixture.activityType, person, all);
    }

    private static Object[] data(FormView card, int series) {
        return ((Chart) card.getControl("handleChart")).getSeries().get(series).getData();
    }

    @Test
    void theAmountChartSumsCoefficientsAndWaitTimeByWeekAndMonthAndItsOverdueVariantKeepsOverdueTasks() {
        // The range 4 to 17 March takes the three tasks of the 5th and 12th; the task of the 20th
        // and OTHER's task fall outside.
        done(ME, at(LocalDateTime.of(2024, 3, 5, 10, 0)), "coefficient", 0, "costwaittime", new BigDecimal("1.5"));
        done(ME, at(LocalDateTime.of(2024, 3, 5, 11, 0)), "coefficient", 2);
        done(ME, at(LocalDateTime.of(2024, 3, 12, 9, 0)), "coefficient", 1, "costwaittime", new BigDecimal("2"),
                "expirestate", "2");
        done(ME, at(LocalDateTime.of(2024, 3, 20, 9, 0)), "coefficient", 1);
        done(OTHER, at(LocalDateTime.of(2024, 3, 6, 9, 0)), "coefficient", 5);
        FormView home = openHome(portal(), "hstc_apphomebiz", "biz");
        FormView card = card(home, "hstc_wb_taskeff");
        // Before any date is set, the chart has already been bound once.
        assertEquals(1, ((Chart) card.getControl("handleChart")).getBindCount());
        card.getModel().setValue("startdate", at(LocalDateTime.of(2024, 3, 4, 0, 0)));
        card.getModel().setValue("enddate", at(LocalDateTime.of(2024, 3, 17, 0, 0)));

        Chart chart = card.getControl("handleChart");
        assertEquals(Collections.singletonList("2024年3月"), chart.getXAxes().get(0).getPropValue("data"));
        // The month sums 1 + 2 + 1 = 4, with the coefficient-0 task weighing 1.
        assertArrayEquals(new Object[]{4}, data(card, 0));
        assertArrayEquals(new Object[]{new BigDecimal("0.88")}, data(card, 1));

        ((Tab) card.getControl("tab")).selectTab("week");
        // In ISO weeks, week 10 runs from 4 to 10 March and week 11 from 11 to 17 March.
        assertEquals(Arrays.asList("2024年第10周", "2024年第11周"), chart.getXAxes().get(0).getPropValue("data"));
        // Week 10 sums the two tasks of 5 March (1 + 2), and week 11 holds the task of 12 March.
        assertArrayEquals(new Object[]{3, 1}, data(card, 0));
        // Week 11's wait time of 2 over coefficient 1 gives 2.00.
        assertArrayEquals(new Object[]{new BigDecimal("0.51"), new BigDecimal("2.00")}, data(card, 1));
        // The left axis tops out at 5 for a peak of 3. The time series draws on the right axis,
        // whose max is 2.0 for a peak of 2.00.
        assertEquals(5, chart.getYAxes().get(0).getPropValue("max"));
        assertEquals(new BigDecimal("2.0"), chart.getYAxes().get(1).getPropValue("max"));
        assertEquals(1, chart.getSeries().get(1).getPropValue("yAxisIndex"));
        assertEquals(Collections.singletonMap("color", "#40A9FF"),
                ((Map<?, ?>) chart.getYAxes().get(0).getPropValue("axisLine")).get("lineStyle"));
        assertEquals("任务处理量", chart.getSeries().get(0).getPropValue("name"));

        FormView overdue = card(home, "hstc_wb_overdueeff");
        overdue.getModel().setValue("startdate", at(LocalDateTime.of(2024, 3, 4, 0, 0)));
        overdue.getModel().setValue("enddate", at(LocalDateTime.of(2024, 3, 17, 0, 0)));
        ((Tab) overdue.getControl("tab")).selectTab("week");
        // Only the task of 12 March is overdue, so week 10 has none, with zero time, and week 11
        // keeps its 1 and 2.00.
        assertArrayEquals(new Object[]{0, 1}, data(overdue, 0));
        assertArrayEquals(new Object[]{BigDecimal.ZERO, new BigDecimal("2.00")}, data(overdue, 1));
        Chart overdueChart = overdue.getControl("handleChart");
        assertEquals("超期任务", overdueChart.getSeries().get(0).getPropValue("name"));
        assertEquals("#35CFC6", overdueChart.getSeries().get(0).getPropValue("color"));
        assertEquals("超期任务处理时效", overdueChart.getSeries().get(1).getPropValue("name"));
    }

    /**
     * Collects rows 1 to 5 as "type time percent%", stopping at the first hidden row.
     */
    private static List<String> top(FormView card) {
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 1; i <= 5 && card.isVisible("flextop" + i); i++) {
            rows.add(((Label) card.getControl("tasktype" + i)).getText() + " " + ((Label) card.getControl("lblcosttime" + i)).getText()
                    + " " + ((ProgressBar) card.getControl("progressbar" + i)).getPercent() + "%");
        }
        return rows;
    }

    @Test
    void theCostTimeTopFiveRanksBillTypesByAverageCostTimeOfTheChosenPeriod() {
        // C gets only OTHER's task and a task of last month.
        DynamicObject a = TaskFixture.save("task_taskbill", "name", "A");
        DynamicObject b = TaskFixture.save("task_taskbill", "name", "B");
        DynamicObject c = TaskFixture.save("task_taskbill", "name", "C");
        done(ME, new Date(), "billtype", a, "costwaittime", new BigDecimal("3.2"));
        // Both A tasks take 3.2, so A averages 3.20 whether or not the sample-library task counts.
        done(ME, new Date(), "billtype", a, "costwaittime", new BigDecimal("3.2"), "qualitysamplelibrary", 7L);
        done(OTHER, new Date(), "billtype", c, "costwaittime", new BigDecimal("9"));
        FormView card = card(openHome(portal(), "hstc_apphomebiz", "biz"), "hstc_wb_costtimetop");
        // OTHER's C task is left out, so A is the only row and row 2 is hidden.
        assertEquals(Collections.singletonList("A 3.20 91%"), top(card));
        assertFalse(card.isVisible("flextop2"));

        // Monday of the current week can fall in the previous month, so B is not asserted for the
        // month tab.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        done(ME, at(monday.atStartOfDay()), "billtype", b, "costwaittime", new BigDecimal("4"));
        done(ME, at(monday.atStartOfDay()), "billtype", b, "costwaittime", new BigDecimal("6"));
        done(ME, at(LocalDate.now().withDayOfMonth(1).minusDays(1).atStartOfDay()), "billtype", c, "costwaittime", new BigDecimal("8"));
        ((Tab) card.getControl("tab")).selectTab("thisweek");
        // This week B averages (4 + 6) / 2 = 5.00 and leads; A's percent is 3.2 / 5 = 64%.
        assertEquals(Arrays.asList("B 5.00 100%", "A 3.20 64%"), top(card));
        ((Tab) card.getControl("tab")).selectTab("thismonth");
        assertTrue(top(card).stream().anyMatch(row -> row.startsWith("A 3.20 ")));
        // Last month's C task stays out of this month.
        assertTrue(top(card).stream().noneMatch(row -> row.startsWith("C")));
    }
}
