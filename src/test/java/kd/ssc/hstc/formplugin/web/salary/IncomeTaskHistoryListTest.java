/*
 * Tests for the income-proof history list, whose toolbar items act on the bills behind the
 * selected tasks. task makes a task of pool type 2 pointing at a bill, and bill reads one field of
 * the stored bill back. Tests cover permission checks and the refusal of missing bills, issuing
 * and attachment download, the issue log list, and resign through the legal entity dialog.
 */
package kd.ssc.hstc.formplugin.web.salary;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class IncomeTaskHistoryListTest {

    private static final String LIST = "hstc_incomeproof_qhl";
    private static final String BILL = "hcss_incomeproofhandle";

    private final TaskFixture fixture = new TaskFixture();

    private long task(DynamicObject bill) {
        // Every task here is created with pool type 2.
        return fixture.task(LIST, fixture.activityType, ME, "pooltype", "2", "billlongid", bill.getPkValue());
    }

    private static Object bill(DynamicObject bill, String field) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL).get(field);
    }

    @Test
    void toolbarItemsNeedThePermissionItemAndBillsThatStillExist() {
        DynamicObject bill = save(BILL);
        long task = task(bill);
        long gone = fixture.task(LIST, fixture.activityType, ME, "pooltype", "2", "billlongid", 4242L);
        ListView list = openList(LIST);
        // The person name and number columns of the bill must be fixed on this list.
        assertTrue(list.isFixed(BILL + ".person.name") && list.isFixed(BILL + ".person.number"));

        list.select(task);
        // Without HCSS_INCOME_ISSUE the click only reports a permission error.
        list.clickItem("issued");
        grant(ME, BILL, "HCSS_INCOME_ISSUE");
        list.select(task, gone);
        // After the grant, a selection that includes a missing bill reports that the data no
        // longer exists. The existing bill's lastoperation stays null as well.
        list.clickItem("issued");

        assertEquals(Arrays.asList("error: 无“收入证明办理”的“HCSS_INCOME_ISSUE”权限，请联系管理员。", "error: 数据已不存在，请刷新页面。"),
                list.getNotifications());
        assertNull(bill(bill, "lastoperation"));
    }

    @Test
    void issuingPreviewsTheBillsAndDownloadingFetchesTheirAttachments() {
        DynamicObject bill = save(BILL, "customatt", new DynamicObjectCollection(Arrays.asList(
                row("customatt", "url", "/attachments/proof-1.pdf"), row("customatt", "url", "/attachments/proof-2.pdf"))));
        long task = task(bill);
        grant(ME, BILL, "HCSS_INCOME_ISSUE");
        grant(ME, BILL, "HCSS_INCOME_DOWNLOAD");
        ListView list = openList(LIST);

        // A click with nothing selected only gives the select-data tip.
        list.clickItem("issued");
        list.select(task);
        list.clickItem("issued");
        list.clickItem("downcustomatt");

        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "success: 开具成功。", "success: 下载成功。"),
                list.getNotifications().subList(0, 3));
        FormView preview = list.getShownForms().get(0);
        assertEquals(Arrays.asList("hcss_incomeproofpreview", bill.getPkValue()),
                Arrays.asList(preview.getEntityId(), (Object) preview.getFormShowParameter().getCustomParam("id")));
        // Download fetches every attachment URL of the bill in row order.
        assertEquals(Arrays.asList("/attachments/proof-1.pdf", "/attachments/proof-2.pdf"), list.getDownloads());
        assertEquals("downcustomatt", bill(bill, "lastoperation"));
    }

    @Test
    void theIssueLogListShowsTheSelectedBillsLogsOrSaysThereIsNone() {
        DynamicObject issued = save(BILL);
        long issuedTask = task(issued);
        long newTask = task(save(BILL));
        DynamicObject log = save("hcss_issuelog", "incomeproof", issued.getPkValue());
        // A log saved for bill 4242 must not appear in the issued bill's log list.
        save("hcss_issuelog", "incomeproof", 4242L);
        grant(ME, BILL, "HCSS_INCOME_VIEWLOG");
        ListView list = openList(LIST);

        list.select(issuedTask);
        list.clickItem("viewissuelog");
        list.select(newTask);
        // The new bill has no log, so this click gives an error and opens no second form.
        list.clickItem("viewissuelog");

        ListView logs = (ListView) list.getShownForms().get(0);
        assertEquals(Collections.singletonList(log.getPkValue()), Arrays.asList(logs.getRows().stream().map(DynamicObject::getPkValue).toArray()));
        assertEquals(Arrays.asList(1, "error: 所选收入证明没有发放日志。"), Arrays.asList(list.getShownForms().size(), list.getNotifications().get(0)));
    }

    @Test
    void resignOpensTheLegalEntityDialogAndRunsWithTheChosenEntity() {
        DynamicObject bill = save(BILL);
        long task = task(bill);
        grant(ME, BILL, "HCSS_INCOME_ISSUE");
        ListView list = openList(LIST);

        list.select(task);
        list.clickItem("resign");
        FormView dialog = list.getShownForms().get(0);
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("isOk", true);
        chosen.put("lawentity", Collections.singletonMap("number", "LE01"));
        dialog.returnDataToParent(chosen);
        dialog.close();

        assertEquals(Arrays.asList("hcss_dealresign", "hstc"), Arrays.asList(dialog.getEntityId(), dialog.getFormShowParameter().getCustomParam("showway")));
        assertEquals(Collections.singletonList("success: 离职操作成功。"), list.getNotifications());
        OperateOption option = (OperateOption) bill(bill, "lastoption");
        assertEquals(Arrays.asList("resign", "{\"number\":\"LE01\"}", "1"),
                Arrays.asList(bill(bill, "lastoperation"), option.getVariableValue("lawentity"), option.getVariableValue("ignoreFlag")));
    }
}
