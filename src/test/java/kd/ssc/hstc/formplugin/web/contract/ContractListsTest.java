/*
 * Checks the contract task lists opened through TaskFixture. The apply-list test seeds two tasks
 * that share a level and a receive time and differ only in their contract application's signed
 * date, then checks the ordering and the frozen avatar and name columns on it and on the renew,
 * cancel and protocol-relieve lists built with the same hstc_/hlcm_ naming pattern. The button
 * test saves a permission item for act_beginsign, expects a refusal, grants the item on
 * hlcm_paper_beginlist, and checks that no further message mentions permission.
 */
package kd.ssc.hstc.formplugin.web.contract;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class ContractListsTest {

    private final TaskFixture fixture = new TaskFixture();

    @Test
    void anApplyListFreezesAvatarAndNameAndOrdersBySignedDate() {
        String list = "hstc_contractapplynew_ql";
        // Both tasks share this level and the same receive time, so only signeddate can decide
        // their order: 5000 sorts before 9000, giving sooner and then later.
        DynamicObject level = row("task_tasklevel", "priority", 1);
        long later = fixture.task(list, fixture.activityType, ME, "tasklevelid", level, "receivetime", new Date(1000L),
                "hlcm_contractapplynew", row("hlcm_contractapplynew", "signeddate", new Date(9000L)));
        long sooner = fixture.task(list, fixture.activityType, ME, "tasklevelid", level, "receivetime", new Date(1000L),
                "hlcm_contractapplynew", row("hlcm_contractapplynew", "signeddate", new Date(5000L)));

        ListView view = openList(list);

        assertTrue(view.isFixed("hlcm_contractapplynew.person.headsculpture"));
        assertTrue(view.isFixed("hlcm_contractapplynew.empname"));
        assertFalse(view.isFixed("subject"));
        assertEquals(Arrays.asList(sooner, later), view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Each name expands to a list id such as hstc_contractapplyrenew_ql and to columns
        // prefixed hlcm_contractapplyrenew. Only the frozen columns are checked on these lists,
        // because no tasks are seeded for them.
        for (String bill : new String[]{"contractapplyrenew", "contractapplycancel", "empprotocolrelieve"}) {
            ListView other = openList("hstc_" + bill + "_ql");
            assertTrue(other.isFixed("hlcm_" + bill + ".person.headsculpture") && other.isFixed("hlcm_" + bill + ".empname"));
        }
    }

    @Test
    void aHandlingButtonNeedsItsPermissionItem() {
        long task = fixture.task("hstc_paperbegin_ql", fixture.activityType, ME);
        TaskFixture.save("perm_permitem", "id", "2BEGOC9WTO6A", "name", "开始签署");
        ListView view = openList("hstc_paperbegin_ql");
        view.select(task);
        view.clickItem("act_beginsign");
        assertEquals(Collections.singletonList("error: 无“签订合同”的“开始签署”权限，请联系管理员。"), view.getNotifications());

        // The grant goes to the paper begin list entity, not to task_task. Clearing the
        // notifications keeps the earlier refusal out of the final check.
        TaskFixture.grant(ME, "hlcm_paper_beginlist", "2BEGOC9WTO6A");
        view.getNotifications().clear();
        view.clickItem("act_beginsign");
        // act_other is clicked as well, so the final check covers a second item alongside
        // act_beginsign.
        view.clickItem("act_other");
        // The paper-sign list now runs the click; its answer here is the contract application's.
        assertFalse(view.getNotifications().stream().anyMatch(text -> text.contains("权限")));
    }
}
