/*
 * Fills a pause-record control with the pause and unpause history of an SSC task.
 * afterCreateNewData reads taskid and isHist from the form's custom parameters and passes them to
 * getApproveRecordItems. That method queries TaskStatechangeService with the history flag
 * inverted. Each record is turned into one group map holding a single child that carries the
 * operator's open id, avatar, name, result text, time and message. The resulting list is handed to
 * the pauserecordap control through setData. Every group and child is tagged approved/approve,
 * whatever the operation was.
 */
package kd.ssc.hstc.formplugin.web.detail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.hstc.business.service.TaskStatechangeService;

/**
 * 审批流显示的插件
 *
 */
public class TaskApproveHrPauserecordFormPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaskApproveHrPauserecordFormPlugin.class);

    // 头像的url
    private static final String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    @Override
    public void initialize() {

        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // There is no try block here, so a missing or non-numeric parameter propagates out of the
        // event.
        long taskid = Long.parseLong(formShowParameter.getCustomParam("taskid").toString());
        boolean isHist = Boolean.parseBoolean(formShowParameter.getCustomParam("isHist").toString());
        List<Map<String, Object>> approvalRecordItems = getApproveRecordItems(taskid, isHist);
        ApprovalRecord pauserecordap = this.getControl("pauserecordap");
        pauserecordap.setData(approvalRecordItems);
    }

    /**
     * Returns an empty list when no records exist, so the control is still given data, just with
     * no rows.
     */
    private List<Map<String, Object>> getApproveRecordItems(long taskid, boolean isHist) {

        List<Map<String, Object>> approvalRecordItems = new ArrayList<>(10);
        DynamicObjectCollection pauseRecordDataColl;
        pauseRecordDataColl = TaskStatechangeService.getInstance().queryCollPauserecord(taskid, !isHist);

        if (!CollectionUtils.isEmpty(pauseRecordDataColl)) {
            // A new formatter is created on each call, so it is never shared between threads.
            SimpleDateFormat longformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (DynamicObject pauseRecordDy : pauseRecordDataColl) {
                Map<String, Object> item = new HashMap<>(16);

                // group属性
                item.put("group", "approved");

                item.put("groupDecisionType", "approve");

                // 子节点
                List<Map<String, Object>> childrenItems = new ArrayList<>(10);

                // 构造通过子节点
                Map<String, Object> childrenItem = new HashMap<>(16);

                // open id
                childrenItem.put("openId", pauseRecordDy.getString("operatorid.useropenid"));

                // 头像路径
                long operatorid = pauseRecordDy.getLong("operatorid.id");
                // The avatar lookup runs once per record. An operator id of zero or less leaves
                // the avatar key unset. A found path is used as is, and an empty one falls back to
                // COMMON_URL.
                if (operatorid > 0) {
                    Map<Long, String> userAvatarPath =
                        UserServiceHelper.getUserAvatarPath(Collections.singletonList(operatorid), true);
                    if (StringUtils.isNotEmpty(userAvatarPath.get(operatorid))) {
                        childrenItem.put("avatar", userAvatarPath.get(operatorid));
                    } else {
                        childrenItem.put("avatar", COMMON_URL);
                    }
                }

                // 用户名
                childrenItem.put("userName", pauseRecordDy.getString("operatorid.name"));

                // 通过和拒绝标志
                childrenItem.put("decisionType", "approve");

                pauseRecordDy.getString("operation");

                // 结果的描述
                String resultName = "";
                // Operation "3" yields the pause text and "4" the cancel-pause text; any other
                // code leaves resultName empty. %s is filled with "", so "%s：暂挂" becomes "：暂挂".
                if ("3".equals(pauseRecordDy.getString("operation"))) {
                    resultName = String.format(ResManager.loadKDString("%s：暂挂", "TaskApproveHrPauserecordFormPlugin_0",
                        "ssc-hstc-formplugin", new Object[0]), "");
                } else if ("4".equals(pauseRecordDy.getString("operation"))) {
                    resultName = String.format(ResManager.loadKDString("%s：取消暂挂",
                        "TaskApproveHrPauserecordFormPlugin_1", "ssc-hstc-formplugin", new Object[0]), "");
                }
                childrenItem.put("resultName", resultName);
                // 批注时间
                childrenItem.put("time", longformat.format(pauseRecordDy.getDate("changetime")));
                // 批注留言
                childrenItem.put("message", pauseRecordDy.getString("message"));
                childrenItems.add(childrenItem);
                // Each group gets its own one-element children list.
                item.put("children", childrenItems);
                approvalRecordItems.add(item);
            }
        }

        return approvalRecordItems;
    }

}
