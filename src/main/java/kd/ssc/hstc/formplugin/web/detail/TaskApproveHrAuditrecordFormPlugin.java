/*
 * Binds the workflow approval-record control of a task detail form to the real bill behind an SSC
 * task. When new data is created, it reads the task id and history flag from the form's custom
 * parameters and loads the task through TaskService. The control is filled only when the task has
 * a process instance, a non-empty real bill id and an external ERP number equal to KDCC, ignoring
 * case. Any failure is logged. A message starting with "userIsNull_" is shown to the user, and
 * every other failure is rethrown as a KDException.
 */
package kd.ssc.hstc.formplugin.web.detail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.hstc.business.service.TaskService;

/**
 * 审批流显示的插件
 *
 */
public class TaskApproveHrAuditrecordFormPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaskApproveHrAuditrecordFormPlugin.class);

    // 头像的url
    private static final String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    // 审批记录提交节点标志值
    private static final String EASSUBMIT_VALUE = "0";

    // 审批记录人工审批节点标志值
    private static final String EASAPPROVAL_VALUE = "1";

    // 审批记录当前审批节点标志值
    private static final String EASCURRENT_VALUE = "2";

    /**
     * Marks exceptions whose message carries a user name or id after the underscore; such
     * exceptions become a readable message instead of being rethrown.
     */
    private static final String UASE_NULL = "userIsNull_";

    @Override
    public void initialize() {

        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Both custom parameters must be present and parseable. A missing or bad value throws
        // here, before the try block, so the error-to-message handling below does not cover it.
        long taskid = Long.parseLong(formShowParameter.getCustomParam("taskid").toString());

        // true-历史，false-待处理
        boolean isHist = Boolean.parseBoolean(formShowParameter.getCustomParam("isHist").toString());
        try {
            if (taskid > 0) {

                // The flag is inverted: a pending task (isHist false) passes true.
                DynamicObject taskDy = TaskService.getInstance().queryTaskDataForRealBill(taskid, !isHist);

                String billidStr = TaskService.getInstance().queryRealBillId(taskDy);
                if (null != taskDy.get("procinstid") && StringUtils.isNotEmpty(billidStr)) {
                    String externalerpNum = taskDy.getString("billtype.externalerp.number");
                    // 仅外部系统编码为KDCC时显示审批记录
                    if (StringUtils.equalsIgnoreCase("KDCC", externalerpNum)) {
                        setAuditRecord(billidStr);
                    }
                }
            }
        } catch (Exception e1) {
            LOGGER.error("setAuditRecord error!", e1);
            if (e1.getMessage() != null && e1.getMessage().startsWith(UASE_NULL)) {
                // For "userIsNull_1001" the split gives ["userIsNull", "1001"], so 1001 fills %s.
                // For a bare "userIsNull_", trailing empties are dropped, so the length is 1 and
                // an empty string is shown.
                String[] mesgs = e1.getMessage().split("_");
                getView().showMessage(
                    String.format(ResManager.loadKDString("获取系统用户%s失败，请联系管理员处理",
                        "TaskApproveHrAuditrecordFormPlugin_0", "ssc-hstc-formplugin", new Object[0]),
                        mesgs.length > 1 ? mesgs[1] : ""));
            }

            else {
                throw new KDException(BosErrorCode.fulltextException, new Object[] {e1});
            }
        }
    }

    /**
     * Shows records on the PC layout and uses the bill id as the business key that the control
     * looks up its approval history by.
     */
    private void setAuditRecord(String billid) {

        Map<String, Object> parameters = new HashMap<>(16);

        parameters.put("isPC", "true");

        ApprovalRecord approvalrecordap = this.getControl("approvalrecordap");

        approvalrecordap.setParameters(parameters);

        approvalrecordap.setBusinessKey(billid);

    }
}
