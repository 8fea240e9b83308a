/*
 * Tests the common task list hstc_transfer_ql opened under the task tree. It checks which fixture
 * tasks are shown for the list's custom params, which combo and compare items the filters keep,
 * and how the subject link picks and opens a task page. It also checks the messages for a missing
 * right, broken tasks and bad selections, and how refresh, update and close reach the parent tree.
 * Tasks come from the fixture with user 1 or 2 as handler and with pool, state, type, org or sscid
 * overrides; items turns a filter column's combo values into a set for comparison.
 */
package kd.ssc.hstc.formplugin.web.common;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.TaskFixture.openList;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class BizTaskCommonListTest {

    private static final String LIST = "hstc_transfer_ql";

    /**
     * A field initialiser, so each test gets a new fixture and a cleared store.
     */
    private final TaskFixture fixture = new TaskFixture();

    /**
     * Returns the combo values of the first filter column with that field name. It returns null
     * when the list has no such column, as for tasktypeid.name when only one task type is shown.
     */
    private static Set<String> items(ListView list, String field) {
        for (FilterColumn column : list.getFilterColumns(true)) {
            if (column.getFieldName().equals(field)) {
                return ((CommonFilterColumn) column).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toSet());
            }
        }
        return null;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void openingAListShowsMyTasksOfThatPoolAndTrimsTheChoices() {
        // The only task that fits every condition: handler ME, pool "1", activity type and sscid
        // 50.
        long mine = fixture.task(LIST, fixture.activityType, ME);
        // Each of the next four differs in one way: another handler, pool "2" (saved to history),
        // the approval type, or sscid 51.
        fixture.task(LIST, fixture.activityType, OTHER);
        fixture.task(LIST, fixture.activityType, ME, "pooltype", "2");
        fixture.task(LIST, fixture.approvalType, ME);
        fixture.task(LIST, fixture.activityType, ME, "sscid", 51L);
        // Org 12 is saved but left out of showorg, so it is dropped from both the org choices and
        // the F7.
        for (long org : new long[]{10L, 11L, 12L}) {
            save("bos_org", "id", org);
        }

        ListView list = openList(LIST, "showsscid", 50L, "showtasktypeid", fixture.activityType.getPkValue(),
                "showorg", new JSONArray(Arrays.asList("10", "11")));

        assertEquals(Collections.singletonList(mine), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // {"4"} is the qualityjudge of the activity type, the only type shown.
        assertEquals(set("4"), list.getFormShowParameter().getCustomParam("qualityjudges"));
        // With one task type shown there is no task-type filter column.
        assertEquals(null, items(list, "tasktypeid.name"));
        // The open pool keeps states 4 and 5; the completed list below keeps 6 to 9.
        assertEquals(set("4", "5"), items(list, "state"));
        assertEquals(set("1", "2", "3"), items(list, "expirestate"));
        assertEquals(set("10", "11"), items(list, "orgid.name"));
        assertEquals(Arrays.asList("4", "5"), list.getCompareItems("state"));
        List<QFilter> f7 = list.openFilterF7("orgid.name");
        // The F7 filters limit bos_org to the two orgs given in showorg.
        assertEquals(Arrays.asList(10L, 11L), QueryServiceHelper.queryPrimaryKeys("bos_org", f7.toArray(new QFilter[0]), "", -1));
    }

    @Test
    void aCompletedListKeepsTheDoneStatesOfItsTaskTypes() {
        // A pool "2" task in state "6" lives in history; the open task after it must not show in
        // the completed list.
        long done = fixture.task(LIST, fixture.approvalType, ME, "pooltype", "2", "state", "6");
        fixture.task(LIST, fixture.approvalType, ME);

        ListView list = openList(LIST, "showpooltype", "completed", "showtasktypes",
                new JSONArray(Arrays.asList(fixture.activityType.getPkValue(), fixture.approvalType.getPkValue())));

        assertEquals(Collections.singletonList(done), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // With two types shown, the type filter lists both ids.
        assertEquals(set(String.valueOf(fixture.activityType.getPkValue()), String.valueOf(fixture.approvalType.getPkValue())),
                items(list, "tasktypeid.name"));
        assertEquals(set("6", "7", "8", "9"), items(list, "state"));
        // The completed list keeps expire states 1 and 2, while the open list keeps 1, 2 and 3.
        assertEquals(set("1", "2"), items(list, "expirestate"));
        assertEquals(set("1", "2"), new HashSet<>(list.getCompareItems("expirestate")));
    }

    @Test
    void theSubjectLinkOpensTheTaskPageThatItsTypeNeeds() {
        long activity = fixture.task(LIST, fixture.activityType, ME);
        long approval = fixture.task(LIST, fixture.approvalType, ME);
        TaskFixture.grant(ME, "task_task", "HSTC_TASK_VIEW");
        ListView list = openList(LIST);

        // The activity task's link is expected to return false yet still opens a page; the
        // approval link then opens the second shown form.
        assertFalse(list.clickHyperLink("subject", activity));
        list.clickHyperLink("subject", approval);

        FormShowParameter acthr = list.getShownForms().get(0).getFormShowParameter();
        assertEquals("hstc_taskapprove_acthr", acthr.getFormId());
        assertEquals(ShowType.MainNewTabPage, acthr.getOpenStyle().getShowType());
        // The page id is built from the list page id, the form id and the task id, giving one id
        // for each list, form and task.
        assertEquals(list.getPageId() + "_hstc_taskapprove_acthr_" + activity, acthr.getPageId());
        assertEquals(activity, (long) acthr.getCustomParam("taskid"));
        assertEquals(fixture.billType.getPkValue(), acthr.getCustomParam("billtypeid"));
        assertEquals("hlcm_contractapplynew", acthr.getCustomParam("billtype"));
        // Comes from the child row that the fixture's bill type entry links to the activity type.
        assertEquals("hlcm_bindform", acthr.getCustomParam("bindform"));
        assertEquals("900", acthr.getCustomParam("billid"));
        assertEquals("4", acthr.getCustomParam("state"));
        assertEquals("1", acthr.getCustomParam("pooltype-mytask"));
        assertEquals(true, acthr.getCustomParam("ifProcessing"));
        assertEquals("mytasklist", acthr.getCustomParam("invoker"));
        // The approval task type opens the bill HR page instead.
        assertEquals("hstc_taskapprove_billhr", list.getShownForms().get(1).getFormShowParameter().getFormId());
    }

    @Test
    void theSubjectLinkIsRefusedWithoutPermissionOrForABrokenTask() {
        long task = fixture.task(LIST, fixture.activityType, ME);
        // The view permission item exists but is not granted, so the link gives the error.
        save("perm_permitem", "id", "HSTC_TASK_VIEW", "name", "查看");
        ListView list = openList(LIST);
        list.clickHyperLink("subject", task);
        assertEquals(Collections.singletonList("error: 无“任务”的“查看”权限，请联系管理员。"), list.getNotifications());

        // From here on the super user passes the permission check, so only broken task data can
        // stop the link.
        save("bos_user", "id", ME, "superuser", true);
        long deleted = fixture.task(LIST, fixture.activityType, ME);
        // Removed from task_task while its list row stays, which gives the not-found tip.
        kd.bos.servicehelper.DataStore.delete("task_task", new Object[]{deleted});
        long noBill = fixture.task(LIST, fixture.activityType, ME, "billtype", null);
        DynamicObject unbound = save("task_taskbill", "bindbill", null);
        // A bill type whose bindbill is null gives the source-bill error.
        long noBindBill = fixture.task(LIST, fixture.activityType, ME, "billtype", unbound);
        list = openList(LIST);
        list.clickHyperLink("subject", deleted);
        list.clickHyperLink("subject", noBill);
        list.clickHyperLink("subject", noBindBill);

        assertEquals(Arrays.asList("tip: 任务数据不存在，可能已被删除", "error: 任务类型或业务单据不存在",
                "error: 获取业务单据属性：来源单据异常。"), list.getNotifications());
        // None of the three broken tasks opened a page.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void actionButtonsNeedASelectionOfMyOwnTasks() {
        long other = fixture.task(LIST, fixture.activityType, OTHER);
        ListView list = openList(LIST);

        // No selection gives the first tip; another handler's task gives the second.
        list.clickItem("act_commit");
        list.select(other);
        list.clickItem("act_commit");
        // With ifClickWithSelect "false" the action is not checked, so no message appears.
        ListView free = openList(LIST, "ifClickWithSelect", "false");
        free.clickItem("act_commit");

        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 当前任务处理人已发生变化，不能处理该任务。"), list.getNotifications());
        assertTrue(free.getNotifications().isEmpty());
    }

    @Test
    void refreshUpdateAndCloseReachTheTaskTree() {
        long task = fixture.task(LIST, fixture.activityType, ME);
        // shownodeid is the node the tree is told about on refresh and update.
        ListView list = openList(LIST, "shownodeid", "node_transfer");
        FormView tree = FormView.page(list.getFormShowParameter().getParentPageId());

        list.invokeOperation("refresh");
        list.select(task);
        list.clientCallBack("updateview");
        // updateview clears the selection and, like refresh, sends the node id to the tree.
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(Arrays.asList("node_transfer", "node_transfer"), tree.getClientCallBacks());

        // Closing the list also closes its parent tree.
        list.close();
        assertTrue(tree.isClosed());
    }
}
