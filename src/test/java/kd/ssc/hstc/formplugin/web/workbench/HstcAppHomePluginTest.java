/*
 * Checks the shared service centre home page. Depending on the form id, the permission passed to
 * openHome, the current user and the groups the user leads, it opens the plain, admin or biz
 * scheme, a cancel message or an error page. The page cache keeps the chosen centre, the user
 * group and the leader flag. The user group combo always starts with "-1", and a change of centre
 * or group, or either refresh, redraws the admin card's waiting count.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.OTHER;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.card;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.openHome;
import static kd.ssc.hstc.formplugin.web.workbench.WorkbenchFixture.portal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.ssc.hstc.formplugin.web.TaskFixture;

class HstcAppHomePluginTest {

    /**
     * Its group is the user group that the fixture sets up, and the expected combo lists include
     * it.
     */
    private final WorkbenchFixture fixture = new WorkbenchFixture();

    @Test
    void theHomePageOpensTheSchemeThatSourcePermissionAndLicenceChoose() {
        FormView portal = portal();
        // no licence: even with the biz permission and a led group the plain home page opens
        FormView plain = openHome(portal, "hstc_apphome", null);
        // The default centre is 50, and the plain page caches no scheme.
        assertEquals("50", plain.getPageCache().get("sscid"));
        assertNull(plain.getPageCache().get("pgCache_currentScheme"));
        assertFalse(plain.isVisible("usergroup"));
        assertNull(card(plain, "hstc_wb_mytaskbiz"));

        // The admin scheme caches ifShowLeaderHomePage "true" and starts on group "-1", followed
        // by the fixture's group.
        FormView leader = openHome(portal, "hstc_apphomeadmin", "bizadmin");
        assertNotNull(card(leader, "hstc_wb_mytaskadmin"));
        assertEquals("true", leader.getPageCache().get("ifShowLeaderHomePage"));
        assertEquals("-1", leader.getPageCache().get("usergroupid"));
        assertEquals(Arrays.asList("-1", String.valueOf(fixture.group)), groups(leader));

        FormView biz = openHome(portal, "hstc_apphomebiz", "biz");
        assertNotNull(card(biz, "hstc_wb_mytaskbiz"));
        assertEquals("false", biz.getPageCache().get("ifShowLeaderHomePage"));
        assertFalse(biz.isVisible("usergroup"));
        // the biz view needs no user group, so a centre without one of mine keeps it open
        biz.getModel().setValue("sscid", 51L);
        assertFalse(biz.isClosed());

        // OTHER lacks the menu permission, so neither scheme opens. Each attempt adds one cancel
        // notification to the portal, two in all.
        RequestContext.get().setCurrUserId(OTHER);
        assertNull(openHome(portal, "hstc_apphomebiz", "biz"));
        assertNull(openHome(portal, "hstc_apphomeadmin", "bizadmin"));
        assertEquals(Collections.nCopies(2, "cancel: 无当前菜单权限。"), portal.getNotifications());

        // A user id of 0 makes the plain page show the message that the login user cannot be
        // found.
        RequestContext.get().setCurrUserId(0L);
        assertEquals(Collections.singletonList("message: 无法获取当前登陆用户，请联系管理员！"),
                openHome(portal, "hstc_apphome", null).getNotifications());
        RequestContext.get().setCurrUserId(ME);
        // None of the forms opened from the portal may have closed during these steps.
        assertTrue(portal.getShownForms().stream().noneMatch(FormView::isClosed));
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Saves a task owned by OTHER in the given centre and group. The admin card counts these in
     * its lblnumwaitdeal label.
     */
    private long waitingTask(long ssc, long group) {
        return fixture.task("task_billclassifybase", fixture.activityType, OTHER, "sscid", ssc, "usergroup", group,
                "qualitysamplelibrary", 0L, "coefficient", 1);
    }

    @Test
    void theCentrePickerOffersSharedCentresAndEachChangeOrRefreshRedrawsTheCards() {
        FormView home = openHome(portal(), "hstc_apphomeadmin", "bizadmin");
        // The centre F7 must offer exactly centres 50 and 51. The keys are sorted before
        // comparing.
        List<DynamicObject> f7 = ((BasedataEdit) home.getControl("sscid")).openF7();
        assertEquals(Arrays.asList(50L, 51L), f7.stream().map(DynamicObject::getPkValue).sorted().collect(Collectors.toList()));

        // g2 is led by ME in centre 51, so switching to 51 lists "-1" and g2 and counts the one
        // task in g2.
        long g2 = WorkbenchFixture.userGroup(51L, "G2", ME, true);
        waitingTask(51L, g2);
        home.getModel().setValue("sscid", 51L);
        assertEquals("51", home.getPageCache().get("sscid"));
        assertEquals(Arrays.asList("-1", String.valueOf(g2)), groups(home));
        assertEquals("1", label(card(home, "hstc_wb_mytaskadmin"), "lblnumwaitdeal"));

        // This task is in a group led by OTHER. The count stays 1 after choosing g2, and an empty
        // choice caches "-1" again.
        waitingTask(51L, WorkbenchFixture.userGroup(51L, "G3", OTHER, true));
        home.getModel().setValue("usergroup", String.valueOf(g2));
        assertEquals(String.valueOf(g2), home.getPageCache().get("usergroupid"));
        assertEquals("1", label(card(home, "hstc_wb_mytaskadmin"), "lblnumwaitdeal"));
        home.getModel().setValue("usergroup", "");
        assertEquals("-1", home.getPageCache().get("usergroupid"));

        // Both the refresh button and the refresh item must recount: one more task each time gives
        // 2, then 3.
        waitingTask(51L, g2);
        home.click("refreshbtn");
        assertEquals("2", label(card(home, "hstc_wb_mytaskadmin"), "lblnumwaitdeal"));
        waitingTask(51L, g2);
        home.clickItem("refresh");
        assertEquals("3", label(card(home, "hstc_wb_mytaskadmin"), "lblnumwaitdeal"));
    }

    @Test
    void anAdminPicksAnyGroupALeaderOnlyHisAndOneWithoutGroupGetsTheErrorPage() {
        // ME is a plain member of memberOnly but not its leader. foreign is led by OTHER.
        long memberOnly = WorkbenchFixture.userGroup(50L, "G9", ME, false);
        long foreign = WorkbenchFixture.userGroup(50L, "G8", OTHER, true);
        // in team-leader mode a plain member of a group led by another does not lead it
        WorkbenchFixture.userMember(foreign, ME);
        // With team-leader mode on for centre 50, only the fixture's group is still offered.
        TaskFixture.save("task_paramcontrol", "name", "isopenteamleader", "sscid", 50L, "value", "true");
        assertEquals(Arrays.asList("-1", String.valueOf(fixture.group)), groups(openHome(portal(), "hstc_apphomeadmin", "bizadmin")));

        // After this role is saved for ME in centre 50, the page caches isSysAdminAndAllRight
        // "true" and lists every group of the centre.
        TaskFixture.save("perm_userrole", "userid", ME, "orgid", 50L, "rolenumber", "HXLT47Z1L8S");
        FormView admin = openHome(portal(), "hstc_apphomeadmin", "bizadmin");
        assertEquals("true", admin.getPageCache().get("isSysAdminAndAllRight"));
        assertEquals(Arrays.asList("-1", String.valueOf(fixture.group), String.valueOf(memberOnly), String.valueOf(foreign)),
                groups(admin));

        // user 3 leads a group of centre 51 only, so the default centre 50 has no group of his
        RequestContext.get().setCurrUserId(3L);
        // User 3 gets the task_task grant in centre 50, so the admin page passes the permission
        // check and then finds no group.
        TaskFixture.save("perm_grant", "userid", 3L, "appid", "hstc", "entitynum", "task_task", "orgid", 50L);
        WorkbenchFixture.userGroup(51L, "G3", 3L, true);
        FormView portal = portal();
        FormView home = openHome(portal, "hstc_apphomeadmin", "bizadmin");
        // The home form closes itself and shows task_errorpage captioned "业务管理员首页" (business admin
        // home page).
        assertTrue(home.isClosed());
        FormView error = home.getShownForms().get(0);
        assertEquals("task_errorpage", error.getFormShowParameter().getFormId());
        assertEquals("业务管理员首页", error.getFormShowParameter().getCaption());
        // Sets the current user back to ME so that later opens use ME again.
        RequestContext.get().setCurrUserId(ME);
    }

    /**
     * Reads the user group combo values in display order.
     */
    private static List<String> groups(FormView home) {
        return ((ComboEdit) home.getControl("usergroup")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }
}
