/*
 * Base list plugin shared by the quit-related task lists. It sorts each list by the order
 * QuitService defines for its bill form and freezes the person photo and name columns. It also
 * replaces the default hyperlink open of a task with a jump chosen by the clicked field, passing
 * along whether the task is still pending.
 */
package kd.ssc.hstc.formplugin.web.htm.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 离职相关列表插件基类
 */
public class QuitCommonListPlugin extends BizTaskCommonList {

    /**
     * Exact list field keys whose columns are frozen. They are dotted entity.person.field paths,
     * matched as whole strings.
     */
    private static final Set<String> FIXED_SET;

    static {
        FIXED_SET = new HashSet<>();
        FIXED_SET.add("htm_coophandle.person.headsculpture");
        FIXED_SET.add("htm_coophandle.person.name");
        FIXED_SET.add("htm_certifymange.person.headsculpture");
        FIXED_SET.add("htm_certifymange.person.name");
        FIXED_SET.add("htm_interviewhandle.person.headsculpture");
        FIXED_SET.add("htm_interviewhandle.person.name");
        FIXED_SET.add("htm_quitapply.person.headsculpture");
        FIXED_SET.add("htm_quitapply.person.name");
        FIXED_SET.add("htm_quitapplyemp.person.headsculpture");
        FIXED_SET.add("htm_quitapplyemp.person.name");
    }

    /**
     * 按单据类型设置列表排序
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        String orderStr = "tasklevelid.priority desc,receivetime asc";
        // When getOrderStr has no entry for the form, the list sorts by priority descending, then
        // receive time. "hstc_quitcoop_ql", for example, instead sorts by priority ascending,
        // receive time, contract end date and last work date.
        event.setOrderBy(StringUtils.isEmpty(QuitService.getInstance().getOrderStr(billFormId)) ? orderStr : QuitService.getInstance().getOrderStr(billFormId));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 冻结列表列逻辑
        List<IListColumn> columns = args.getListColumns();
        columns.forEach(item -> {
            if (FIXED_SET.contains(item.getListFieldKey())) {
                item.setFixed(true);
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 取消默认的打开任务单据的逻辑
        args.setCancel(true);
        IFormView formView = this.getView();
        String showPooltype = formView.getFormShowParameter().getCustomParam("showpooltype");

        long taskId = ObjectUtils.getLongValOfObject(((IListView) formView).getFocusRowPkId());
        // Always passed as true here; hyperLink turns it false when the page was opened with
        // showpooltype "completed".
        boolean ifProcessing = true;
        this.hyperLink(fieldName, taskId, ifProcessing, showPooltype);
    }

    /**
     * 超链接跳转逻辑
     *
     * @param fieldName    字段名
     * @param taskId       任务id
     * @param ifProcessing 是否代办任务
     * @param showPooltype 已办已办类别
     */
    public void hyperLink(String fieldName, Long taskId, Boolean ifProcessing, String showPooltype) {
        if ("completed".equals(showPooltype)) {
            ifProcessing = false;
        }
        // Link field names use underscores, unlike the dotted keys in FIXED_SET. The two
        // apply-person name fields open the approval detail page, the htm_coophandle and
        // htm_interviewhandle name fields open the general detail page, and any other field opens
        // nothing.
        if ("htm_quitapplyemp_person_name".equals(fieldName) || "htm_quitapply_person_name".equals(fieldName)) {
            TaskCommonService.getInstance().getApproveDetailPageParameter(this.getView(), taskId, ifProcessing);
        }

        if ("htm_coophandle_person_name".equals(fieldName) || "htm_interviewhandle_person_name".equals(fieldName)) {
            TaskCommonService.getInstance().getDetailPageParameter(this.getView(), taskId, ifProcessing);
        }
    }
}
