package kd.ssc.hstc.formplugin.web.onbrd;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class OnbrdListsTest {

    private final TaskFixture fixture = new TaskFixture();

    @Test
    void theApprovalListIsCaptionedOpensTasksByNameAndHidesStatusFifty() {
        long task = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME);
        ListView list = openList("hstc_onbrdapprove_ql");

        assertFalse(list.clickHyperLink("hom_onbrdapprove_onboard_name", task));

        assertEquals("信息审核", list.getFormShowParameter().getCaption());
        assertEquals("hstc_taskapprove_acthr", list.getShownForms().get(0).getFormShowParameter().getFormId());
        assertEquals(Arrays.asList("10", "20", "30", "40"), ((CommonFilterColumn) list.getFilterColumns(true).get(0))
                .getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("10", "20", "30", "40"), ((SchemeFilterColumn) list.getFilterColumns(false).get(0))
                .getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("10", "20", "30", "40"), list.getCompareItems("hom_onbrdapprove.approvestatus"));
    }

    @Test
    void remindRunsTheNoticeOnTheSelectedTasksBills() {
        Object reject = save("hom_collectapprovereject").getPkValue();
        Object manage = save("hom_collectmanagesub").getPkValue();
        long approving = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME, "billlongid", reject);
        long gone = fixture.task("hstc_onbrdapprove_ql", fixture.activityType, ME, "billlongid", 4343L);
        long collecting = fixture.task("hstc_onbrdcollect_ql", fixture.activityType, ME, "billlongid", manage);

        ListView approvingList = openList("hstc_onbrdapprove_ql");
        approvingList.select(approving);
        approvingList.clickItem("act_btnnotice");
        approvingList.select(approving, gone);
        approvingList.clickItem("act_btnnotice");
        ListView collectingList = openList("hstc_onbrdcollect_ql");
        collectingList.select(collecting);
        collectingList.clickItem("act_notice");

        assertEquals(Arrays.asList("success: 提醒成功",
                "error: donothing_notice: hom_collectapprovereject 4343 does not exist."), approvingList.getNotifications());
        assertEquals(Collections.singletonList("success: 提醒成功"), collectingList.getNotifications());
    }
}
