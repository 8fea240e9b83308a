/*
 * Covers the resignation task lists. The tests check how the cooperation list and the other-quit
 * list order tasks by priority, which person columns are frozen, and which person-name links open
 * which task page. They also drive act_opencertify on the certify lists. certifyTask saves a
 * certificate bill pointing at a resignation whose last work day lies a given number of days from
 * now, then a task on that bill, so each test controls whether the confirm about employees not yet
 * past their last day appears. Notifications, shown forms, the page cache and the tree's client
 * callbacks are read after the clicks.
 */
package kd.ssc.hstc.formplugin.web.htm;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.formplugin.web.TaskFixture;
import kd.ssc.hstc.formplugin.web.htm.common.QuitCommonListPlugin;

class QuitListsTest {

    private static final String COOP = "hstc_quitcoop_ql";
    private static final String CERTIFY = "hstc_quitcertify_ql";
    /**
     * Milliseconds in a day. Because DAY is a long, daysToLastWorkDay * DAY is computed in long
     * arithmetic and cannot overflow int.
     */
    private static final long DAY = 86400000L;

    private final TaskFixture fixture = new TaskFixture();

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> shownFormIds(FormView page) {
        return page.getShownForms().stream().map(FormView::getEntityId).collect(Collectors.toList());
    }

    /**
     * A certificate bill (with an id as the platform makes them) of a resignation whose last work
     * day is that many days away, and the certify task of it.
     */
    private long certifyTask(String list, long billId, int daysToLastWorkDay, Object... more) {
        // The last work date is now plus the given number of days, so a positive count lies ahead
        // and a negative count lies in the past.
        save("htm_certifymanage", "id", billId, "quitapply",
                save("htm_quitapply", "lastworkdate", new Date(System.currentTimeMillis() + daysToLastWorkDay * DAY)));
        // Copies the billlongid pair into an array sized for the extra fields and appends those
        // fields after it, so callers can add state or pooltype.
        Object[] values = Arrays.copyOf(new Object[]{"billlongid", billId}, 2 + more.length);
        System.arraycopy(more, 0, values, 2, more.length);
        return fixture.task(list, fixture.activityType, ME, values);
    }

    @Test
    void eachQuitListSortsByItsFormFreezesThePersonColumnsAndOpensTasksByName() {
        DynamicObject urgent = row("task_tasklevel", "priority", 1);
        DynamicObject normal = row("task_tasklevel", "priority", 2);
        // On COOP the lower-priority task is created first, so the expected order of sooner then
        // later comes from priority 1 ranking ahead of 2, not from creation order.
        long later = fixture.task(COOP, fixture.activityType, ME, "tasklevelid", normal);
        long sooner = fixture.task(COOP, fixture.activityType, ME, "tasklevelid", urgent);
        // On the other-quit list the expected order matches creation order and puts the priority-2
        // task first.
        long lowFirst = fixture.task("hstc_quitother_ql", fixture.activityType, ME, "tasklevelid", normal);
        long highLast = fixture.task("hstc_quitother_ql", fixture.activityType, ME, "tasklevelid", urgent);

        ListView list = openList(COOP);
        // The other list is shown from the tree page with QuitCommonListPlugin added, and is read
        // back as the first form the tree shows.
        FormView treeView = TaskFixture.tree();
        ListShowParameter other = new ListShowParameter();
        other.setBillFormId("hstc_quitother_ql");
        other.getCustPlugins().add(QuitCommonListPlugin.class.getName());
        treeView.showForm(other);

        assertEquals(Arrays.asList(sooner, later), ids(list));
        assertEquals(Arrays.asList(lowFirst, highLast), ids((ListView) treeView.getShownForms().get(0)));
        assertTrue(list.isFixed("htm_coophandle.person.headsculpture") && list.isFixed("htm_coophandle.person.name"));
        assertFalse(list.isFixed("subject"));
        // All three name links return false, but only two forms are shown: the coop link opens
        // acthr and the quitapply link opens billhr.
        assertFalse(list.clickHyperLink("htm_coophandle_person_name", sooner));
        assertFalse(list.clickHyperLink("htm_quitapply_person_name", sooner));
        assertFalse(list.clickHyperLink("htm_certifymange_person_name", sooner));
        assertEquals(Arrays.asList("hstc_taskapprove_acthr", "hstc_taskapprove_billhr"), shownFormIds(list));
    }

    @Test
    void issuingCertificatesNeedsTheRightAndOpensTheCertifyFormOnceConfirmed() {
        // The last work day is three days ahead, so the confirm about one employee not yet at the
        // last day is expected.
        long task = certifyTask(CERTIFY, 1900000000000000001L, 3);
        // The shownodeid value quitnode is what the tree later receives as each of its two client
        // callbacks.
        ListView list = openList(CERTIFY, "shownodeid", "quitnode");
        FormView tree = (FormView) list.getParentView();

        // The first click comes before any permission item exists and is refused. The item,
        // numbered HRQXX0039, is then saved and granted on htm_certifymange before the second
        // click.
        list.select(task);
        list.clickItem("act_opencertify");
        save("perm_permitem", "id", "3K1CERTIFY", "number", "HRQXX0039", "name", "开具离职证明");
        grant(ME, "htm_certifymange", "3K1CERTIFY");
        list.select(task);
        list.clickItem("act_opencertify");
        // After Yes, the certify form opens on the bill id with showway "hstc", and the test
        // closes it. Afterwards cache_selectedKeys is gone and the tree holds two quitnode
        // callbacks.
        list.answerConfirm(MessageBoxResult.Yes);
        FormView certify = list.getShownForms().get(0);
        certify.close();

        assertEquals(Arrays.asList("error: 无“离职管理”的“开具离职证明”权限，请联系管理员。",
                "confirm: 有1名员工尚未到最后工作日，确定开具离职证明吗？"), list.getNotifications());
        assertEquals("htm_certifymanage", certify.getEntityId());
        assertEquals(1900000000000000001L, ((BillShowParameter) certify.getFormShowParameter()).getPkId());
        assertEquals("hstc", certify.getFormShowParameter().getCustomParam("showway"));
        assertNull(list.getPageCache().get("cache_selectedKeys"));
        assertEquals(Arrays.asList("quitnode", "quitnode"), tree.getClientCallBacks());
    }

    @Test
    void pausedOrTerminatedTasksStopTheBatchAMissingBillIsAnErrorAndLeftEmployeesGoStraightToTheForm() {
        // cancelDataAndFunctionRight is set to "true" in task_paramcontrol, and no permission item
        // is saved in this test.
        save("task_paramcontrol", "name", "cancelDataAndFunctionRight", "value", "true");
        // The last work day lies three days in the past, so no confirm is expected for these
        // bills.
        long paused = certifyTask(CERTIFY, 1900000000000000002L, -3, "state", "5");
        // This task's billlongid names no saved certificate bill.
        long missing = fixture.task(CERTIFY, fixture.activityType, ME, "billlongid", 1900000000000000009L);
        long terminated = certifyTask("hstc_quitcertify_qhl", 1900000000000000003L, -3, "pooltype", "2", "state", "9");
        long processed = certifyTask("hstc_quitcertify_qhl", 1900000000000000004L, -3, "pooltype", "2", "state", "8");

        ListView list = openList(CERTIFY);
        // With the missing and paused tasks together, only the paused tip appears; with the
        // missing task alone, the missing-bill error appears. The state check therefore comes
        // before the bill check.
        list.select(missing, paused);
        list.clickItem("act_opencertify");
        list.select(missing);
        list.clickItem("act_opencertify");
        ListView history = openList("hstc_quitcertify_qhl", "showpooltype", "completed");
        // On the completed list, a batch holding the state-9 task gives a tip and opens nothing.
        // The processed task alone opens htm_certifymanage on its own bill id, with no confirm
        // because its last work day has passed.
        history.select(processed, terminated);
        history.clickItem("act_opencertify");
        history.select(processed);
        history.clickItem("act_opencertify");

        assertEquals(Arrays.asList("tip: 只有待处理状态的任务才可以开具离职证明。", "error: 所选离职证明办理单已不存在，请刷新后重试。"),
                list.getNotifications());
        assertEquals(Arrays.asList("tip: 已终止状态的任务不允许操作开具离职证明。"), history.getNotifications());
        assertEquals(Arrays.asList("htm_certifymanage"), shownFormIds(history));
        assertEquals(1900000000000000004L, ((BillShowParameter) history.getShownForms().get(0).getFormShowParameter()).getPkId());
    }
}
