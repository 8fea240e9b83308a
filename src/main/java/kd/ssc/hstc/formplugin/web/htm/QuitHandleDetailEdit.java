/*
 * Only the "donothing_submit" operation from the quit-application detail page is acted on: it runs
 * the business operation on the embedded child page and, on success, finishes and refreshes the
 * task. Every other operation returns true untouched.
 */
package kd.ssc.hstc.formplugin.web.htm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.formplugin.web.common.TaskCommonService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 离职申请办理详情页
 */
public class QuitHandleDetailEdit extends AbstractHRTaskDetailPlugin {

    private static final Log LOG = LogFactory.getLog(QuitHandleDetailEdit.class);

    private static final String DONOTHING_SUBMIT = "donothing_submit";

    @Override
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActivityId, Map<String, Object> paramsMap) {

        // The embedded page id comes from the caller's params and names the page the business
        // operation runs against.
        String childPageId = ObjectUtils.getStringValOfObject(paramsMap.get("childPageId"));

        if (DONOTHING_SUBMIT.equals(opNumber)) {
            // When this check fails, false is returned and no business operation is invoked.
            if (!ArtiCheckPointService.isArtiCheckPointSelected(currentView, currentView.getModel())) {
                return Boolean.FALSE;
            }

            Tuple<OperationResult, List<Object>> tuple = TaskCommonService.getInstance().invokeBizOperationAndSendAction(
                    currentView, entityNumber, childPageId, opNumber, null);
            if (tuple.item1 != null && tuple.item1.isSuccess()) {
                // The task is finished only after the success check, so a submit that did not run
                // (the embedded page gone) leaves the task open.
                TaskHandleService.getInstance().doSomethingsAfterHandled(getView(), getTaskId(), new HashMap<>());
                TaskCommonService.getInstance().refreshDetailTask(currentView, true);
            }
            // Uses the same success test as above, so a null operation result counts as failure.
            return tuple.item1 != null && tuple.item1.isSuccess();
        }
        return Boolean.TRUE;
    }

}
