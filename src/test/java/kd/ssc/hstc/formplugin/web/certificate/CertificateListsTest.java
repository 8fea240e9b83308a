/*
 * Tests the certificate lending and returning task lists. Each test gets a new fixture, saves
 * tasks that each sit on a certificate of their own, opens the list under the task tree and clicks
 * list items. Lending and returning are tested in the same order. A click before the permission
 * item is granted gives an error. A selection that holds a paused task gives a tip. A selection of
 * pending tasks only opens a box, and the Base64 task ids the box returns move those tasks to
 * state 8. The state helper reports whether a task is still open or what its history row says.
 */
package kd.ssc.hstc.formplugin.web.certificate;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.grant;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class CertificateListsTest {

    private static final String LEND = "hstc_certlend_ql";
    private static final String RETURN = "hstc_certreturn_ql";

    /**
     * A field initialiser, so each test method gets a new fixture and a cleared store.
     */
    private final TaskFixture fixture = new TaskFixture();

    /**
     * A task of the list on a certificate of its own.
     */
    private long task(String list, Object... more) {
        // A new certificate row for each task, so every task has its own billlongid.
        Object certificate = save("soefam_certificate", "name", "学历证书").getPkValue();
        // Puts billlongid first and appends the caller's pairs. For example, more = {"state","5"}
        // gives {"billlongid", id, "state", "5"}; fixture.task applies the pairs in order over its
        // defaults.
        Object[] values = Arrays.copyOf(new Object[]{"billlongid", certificate}, 2 + more.length);
        System.arraycopy(more, 0, values, 2, more.length);
        return fixture.task(list, fixture.activityType, ME, values);
    }

    /**
     * A task still in task_task counts as "in progress"; otherwise its state is read from the
     * history row, such as "8" once a box has finished it.
     */
    private static String state(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "task_task") != null ? "in progress"
                : TaskService.getInstance().getTaskHistory(taskId, "state").getString("state");
    }

    /**
     * Java-serialises the value and Base64-encodes the bytes, the form in which the box hands task
     * ids back to the list.
     */
    private static String base64(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void lendingNeedsItsRightAndPendingTasksAndFinishesTheBase64TaskIdsTheBoxReturns() throws IOException {
        // The permission item's name is the one the missing-right error quotes.
        save("perm_permitem", "id", "3JW5EZBSO3HS", "name", "借出登记");
        long pending = task(LEND);
        // The default state "4" is pending; "5" is the paused state that blocks the action.
        long paused = task(LEND, "state", "5");
        // The certificate id the box is expected to receive in its certificateids param.
        Object certificate = BusinessDataServiceHelper.loadSingle(pending, "task_task").get("billlongid");
        ListView list = openList(LEND);

        // First click, before the grant: expected to give the error notification.
        list.select(pending);
        list.clickItem("act_lendingregistration");
        grant(ME, "soefam_certificate", "3JW5EZBSO3HS");
        // Second click, after the grant, with the paused task selected: gives the tip and opens
        // nothing.
        list.select(pending, paused);
        list.clickItem("act_lendingregistration");
        // Third click, with only the pending task selected: opens the registration box.
        list.select(pending);
        list.clickItem("act_lendingregistration");
        FormView box = list.getShownForms().get(0);
        // Returning the serialised list of the pending task's id is what finishes it.
        box.returnDataToParent(base64(new ArrayList<>(Collections.singletonList(pending))));
        box.close();

        assertEquals(Arrays.asList("error: 无“证照”的“借出登记”权限，请联系管理员。", "tip: 只有“待处理”状态的任务才可以操作借出登记。"),
                list.getNotifications());
        // The box opens with ignorePerm "1" and the certificate ids of the selected tasks.
        assertEquals(Arrays.asList("soefam_certlentoutregbox", "1", Collections.singletonList(certificate)),
                Arrays.asList(box.getEntityId(), box.getFormShowParameter().getCustomParam("ignorePerm"),
                        (Object) box.getFormShowParameter().getCustomParam("certificateids")));
        // The pending task has left task_task for history with state "8"; the paused one is still
        // open.
        assertEquals(Arrays.asList("8", "in progress"), Arrays.asList(state(pending), state(paused)));
    }

    @Test
    void aSuperUserEndsLendingOnlyOnPendingTasksAndABoxClosedEmptyFinishesNothing() {
        // As a super user, no grant is needed before the action.
        save("bos_user", "id", ME, "superuser", true);
        long pending = task(LEND);
        long paused = task(LEND, "state", "5");
        ListView list = openList(LEND);

        // The paused task gives the tip; the pending one opens the box.
        list.select(paused);
        list.clickItem("act_lendingterminatio");
        list.select(pending);
        list.clickItem("act_lendingterminatio");
        FormView box = list.getShownForms().get(0);
        // Closed without returning data, so neither task changes state.
        box.close();

        assertEquals(Collections.singletonList("tip: 只有“待处理”状态的任务才可以操作终止借出。"), list.getNotifications());
        assertEquals("soefam_certoverregbox", box.getEntityId());
        assertEquals(Arrays.asList("in progress", "in progress"), Arrays.asList(state(pending), state(paused)));
    }

    @Test
    void returningNeedsItsRightAndPendingTasksAndFinishesTheBase64TaskIdsTheBoxReturns() throws IOException {
        // The return permission item, named as the error expects.
        save("perm_permitem", "id", "3JW5GI1H5H69", "name", "归还登记");
        long pending = task(RETURN);
        long paused = task(RETURN, "state", "5");
        ListView list = openList(RETURN);

        list.select(pending);
        list.clickItem("act_certreturnreg");
        grant(ME, "soefam_certificate", "3JW5GI1H5H69");
        list.select(pending, paused);
        list.clickItem("act_certreturnreg");
        list.select(pending);
        list.clickItem("act_certreturnreg");
        FormView box = list.getShownForms().get(0);
        box.returnDataToParent(base64(new ArrayList<>(Collections.singletonList(pending))));
        box.close();

        assertEquals(Arrays.asList("error: 无“证照”的“归还登记”权限，请联系管理员。",
                "tip: 只有“待处理”状态的任务才可以操作归还登记。"), list.getNotifications());
        // Unlike lending, no certificateids param is checked here.
        assertEquals(Arrays.asList("soefam_certreturnregbox", "1"), Arrays.asList(box.getEntityId(),
                box.getFormShowParameter().getCustomParam("ignorePerm")));
        assertEquals(Arrays.asList("8", "in progress"), Arrays.asList(state(pending), state(paused)));
    }

    @Test
    void theCertificateTypeLinkOpensTheTaskAndTheFilterF7sAreSetUp() {
        // The link and the filter F7 setup are checked the same way on both lists.
        for (String listId : new String[]{LEND, RETURN}) {
            long task = task(listId);
            ListView list = openList(listId);

            // The click is expected to return false while the activity task page still opens as a
            // shown form.
            assertFalse(list.clickHyperLink("soefam_certificate_concerttype_name", task));
            assertEquals("hstc_taskapprove_acthr", list.getShownForms().get(0).getEntityId());
            // The manage-org filter F7 must carry exactly these custom params.
            BeforeFilterF7SelectEvent org = list.showFilterF7("soefam_certificate.manageorg.name");
            Map<String, Object> params = new HashMap<>();
            params.put("struct_project_is_to_all_areas", "true");
            params.put("struct_project_ids", "[1040]");
            params.put("custom_parent_f7_prop", "manageorg");
            assertEquals(params, org.getCustomParams());
            // The person filter F7 refers to hrpi_person.
            assertEquals("hrpi_person", list.showFilterF7("soefam_certificate.person.name").getRefEntityId());
        }
    }
}
