/*
 * Covers three task lists outside the signing and quit areas: registration, foreign affairs and
 * information approval. The link tests each seed one task with TaskFixture, open the list, and
 * check which links open a task page (clickHyperLink returns false and a form is shown) and which
 * do not. The foreign affairs test also checks that the completed list offers no state 9 in its
 * filters, and the last test checks frozen columns.
 */
package kd.ssc.hstc.formplugin.web.hdm;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class OtherTaskListsTest {

    private final TaskFixture fixture = new TaskFixture();

    @Test
    void theRegistrationPersonLinkOpensTheTaskPage() {
        long task = fixture.task("hstc_regbasebill_ql", fixture.approvalType, ME);
        ListView list = openList("hstc_regbasebill_ql");

        // The person-name link on this approval-type task opens hstc_taskapprove_billhr, while
        // billno returns true.
        assertFalse(list.clickHyperLink("hdm_regselfhelpbill_person_name", task));
        assertEquals("hstc_taskapprove_billhr", list.getShownForms().get(0).getFormShowParameter().getFormId());
        assertTrue(list.clickHyperLink("billno", task));
    }

    @Test
    void foreignAffairsLinksOpenTheTaskAndItsCompletedListHasNoTerminatedState() {
        long task = fixture.task("hstc_faapplication_ql", fixture.activityType, ME, "pooltype", "2");
        ListView list = openList("hstc_faapplication_ql", "showpooltype", "completed");

        // Here billno returns true and nothing is shown. The person-name link on this
        // activity-type task opens hstc_taskapprove_acthr, whereas the approval task above opened
        // billhr.
        assertTrue(list.clickHyperLink("billno", task));
        assertTrue(list.getShownForms().isEmpty());
        assertFalse(list.clickHyperLink("soefam_notgacapply_person_name", task));
        assertEquals("hstc_taskapprove_acthr", list.getShownForms().get(0).getFormShowParameter().getFormId());
        // State 9 must be absent from the common filter, the scheme filter and the state compare
        // items, while 8 stays among the compare items.
        assertFalse(((CommonFilterColumn) list.getFilterColumns(true).get(0)).getComboItems().stream()
                .anyMatch(item -> "9".equals(item.getValue())));
        assertFalse(((SchemeFilterColumn) list.getFilterColumns(false).get(0)).getComboItems().stream()
                .anyMatch(item -> "9".equals(item.getValue())));
        assertFalse(list.getCompareItems("state").contains("9"));
        assertTrue(list.getCompareItems("state").contains("8"));
    }

    @Test
    void infoApprovalListsFreezeAvatarAndName() {
        ListView list = openList("hstc_infoapproval_ql");

        assertTrue(list.isFixed("hspm_infoapproval.person.headsculpture"));
        assertTrue(list.isFixed("hspm_infoapproval.person.name"));
        assertFalse(list.isFixed("subject"));
    }
}
