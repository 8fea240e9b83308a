package kd.ssc.hstc.formplugin.web.workbench;

import static kd.ssc.hstc.formplugin.web.TaskFixture.ME;
import static kd.ssc.hstc.formplugin.web.TaskFixture.row;
import static kd.ssc.hstc.formplugin.web.TaskFixture.save;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.formplugin.web.TaskFixture;

/**
 * The rows a workbench test starts from: HR shared centres 50 and 51 and the unshared 52, where
 * user 1 may work; user 1 may open the biz home page in 50 and leads group "G1" of 50. The home
 * pages lay out the schemes that the product ships.
 */
public class WorkbenchFixture extends TaskFixture {

    public final long group;

    public WorkbenchFixture() {
        for (long org : new long[]{50L, 51L, 52L}) {
            save("bos_org", "id", org, "hrshare", org != 52L);
            save("perm_grant", "userid", ME, "appid", "hstc", "entitynum", "task_task", "orgid", org);
        }
        save("perm_grant", "userid", ME, "appid", "hstc", "entitynum", "hstc_apphomebiz", "orgid", 50L);
        group = userGroup(50L, "G1", ME, true);
    }

    public static long userGroup(long org, String name, long user, boolean leader) {
        DynamicObject group = row("task_usergroup", "createorg", org, "name", name);
        group.getDynamicObjectCollection("entryentity").add(row("task_usergroup_entry", "userfield", user(user),
                "teamleader", leader, "usestatus", true));
        SaveServiceHelper.save(new DynamicObject[]{group});
        return (Long) group.getPkValue();
    }

    /**
     * Adds user n to group G1 as an enabled member.
     */
    public void userMember(long userId) {
        userMember(group, userId);
    }

    /**
     * Adds user n to the group as an enabled member.
     */
    public static void userMember(long groupId, long userId) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
        group.getDynamicObjectCollection("entryentity").add(row("task_usergroup_entry", "userfield", user(userId),
                "teamleader", false, "usestatus", true));
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    /**
     * The row of user n ("user" + n), saved.
     */
    public static DynamicObject user(long id) {
        return save("bos_user", "id", id, "name", "user" + id, "picturefield", "pic" + id);
    }

    /**
     * Opens the home page form with the source (none when null) from a portal page; null when it
     * refuses to open, with the refusal on the portal's notifications.
     */
    public static FormView openHome(FormView portal, String formId, String source) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (source != null) {
            parameter.setCustomParam("source", source);
        }
        int before = portal.getShownForms().size();
        portal.showForm(parameter);
        return portal.getShownForms().size() > before ? portal.getShownForms().get(before) : null;
    }

    public static FormView portal() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal");
        return FormView.open(parameter);
    }

    /**
     * The open card of the home page.
     */
    public static FormView card(FormView home, String cardFormId) {
        return FormView.page(home.getPageId() + "_" + cardFormId);
    }

    /**
     * The local time as a date.
     */
    public static Date at(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The texts of the card's labels.
     */
    public static List<String> labels(FormView card, String... keys) {
        return Arrays.stream(keys).map(key -> ((Label) card.getControl(key)).getText()).collect(Collectors.toList());
    }
}
