/*
 * Checks the salary task lists: the countdown column on business-data bills, the refresh-status
 * and collaboration-task buttons, and which columns are frozen. Each test saves rows through the
 * shared TaskFixture helpers, creates tasks for user ME with the fixture's activity type, and then
 * opens the list by its form id to read cells, click items or read the notifications collected so
 * far.
 */
package kd.ssc.hstc.formplugin.web.salary;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class SalaryListsTest {

    /**
     * Each test gets a new fixture, and its task method builds the task rows that the lists show.
     */
    private final TaskFixture fixture = new TaskFixture();

    @Test
    void businessDataBillsOfTypeOneShowTheirCountdown() {
        // The period saved below ends three days and one hour from now, and the bills point to it
        // by number P1. The countdown for that end date is expected to read "剩余3天" (three days
        // left).
        DynamicObject group = save("hsbs_bizitemgroup", "number", "G1", "calperiodtype", row("hsbs_calperiodtype", "id", 7L),
                "createorg", row("bos_org", "id", 10L));
        save("hsbs_calperiod", "number", "P1", "enddate", DateUtils.addHours(DateUtils.addDays(new Date(), 3), 1));
        DynamicObject bill = row("hpdi_bizdatabill", "billtype", "1", "bizitemgroup", group, "calperiod", row("hsbs_calperiod", "number", "P1"));
        // payBill is on the pending list and handled is in pool type 2 on the handled list. Both
        // use the bill type "1" bill, so both lists must show the countdown.
        long payBill = fixture.task("hstc_bizdatabill_ql", fixture.activityType, ME, "hpdi_bizdatabill", bill);
        long handled = fixture.task("hstc_bizdatabill_qhl", fixture.activityType, ME, "pooltype", "2", "hpdi_bizdatabill", bill);
        // This bill differs only in bill type "2", which the test uses to show that other bill
        // types get no countdown (a null cell).
        long otherBill = fixture.task("hstc_bizdatabill_ql", fixture.activityType, ME, "hpdi_bizdatabill",
                row("hpdi_bizdatabill", "billtype", "2", "bizitemgroup", group, "calperiod", row("hsbs_calperiod", "number", "P1")));

        ListView list = openList("hstc_bizdatabill_ql");

        assertEquals("剩余3天", list.getCellValue(payBill, "countdown"));
        assertNull(list.getCellValue(otherBill, "countdown"));
        assertEquals("剩余3天", openList("hstc_bizdatabill_qhl").getCellValue(handled, "countdown"));
    }

    @Test
    void refreshStatusNeedsASelectionAndReportsTheService() {
        DynamicObject bill = save("hpdi_bizdatabill", "status", "new");
        long task = fixture.task("hstc_bizdatabill_qhl", fixture.activityType, ME, "pooltype", "2",
                "billlongid", bill.getPkValue());
        ListView list = openList("hstc_bizdatabill_qhl");

        // The first click has nothing selected and must only raise the selection tip. The second
        // click, made after selecting the task, refreshes the one linked bill.
        list.clickItem("refreshstatus");
        list.select(task);
        list.clickItem("refreshstatus");

        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "success: 已刷新1张单据的状态。"), list.getNotifications());
        // The stored bill's status must change from "new" to "refreshed". This shows that the
        // button updated the bill through the service, not only the list.
        assertEquals("refreshed", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hpdi_bizdatabill").get("status"));
    }

    @Test
    void socialInsuranceHistoryCreatesCollaborationTasksForTheSelectedBills() {
        DynamicObject bill = save("hpdi_summaryvbill");
        long task = fixture.task("hstc_sinsurverbill_qhl", fixture.activityType, ME, "pooltype", "2",
                "billlongid", bill.getPkValue());
        // Bill 4242 was never saved, so the second click must fail for that row. The error message
        // names the missing hpdi_summaryvbill id.
        long gone = fixture.task("hstc_sinsurverbill_qhl", fixture.activityType, ME, "pooltype", "2",
                "billlongid", 4242L);
        ListView list = openList("hstc_sinsurverbill_qhl");
        // The person name and employee number columns of the social-insurance list must be frozen.
        assertTrue(list.isFixed("hpdi_sinsurverbill.personname") && list.isFixed("hpdi_sinsurverbill.empno"));

        list.select(task);
        list.clickItem("donothing_createtask");
        list.select(task, gone);
        list.clickItem("donothing_createtask");

        assertEquals(Arrays.asList("success: 生成协作任务成功。",
                "error: donothing_createtask: hpdi_summaryvbill 4242 does not exist."), list.getNotifications());
    }

    @Test
    void incomeProofListsFreezeNameAndNumber() {
        ListView income = openList("hstc_incomeproof_ql");

        // Both person columns of the income proof list must be frozen as well.
        assertTrue(income.isFixed("hcss_incomeproofhandle.person.name") && income.isFixed("hcss_incomeproofhandle.person.number"));
    }
}
