package kd.ssc.hstc.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Toolbar item and field keys of the task pages that need a permission item of task_task.
 */
public class TaskMappingConstant {

    /**
     * Key -> permission item id.
     */
    public static final Map<String, String> TASK_PERMISSIN_MAP = new HashMap<>();

    static {
        TASK_PERMISSIN_MAP.put("subject", "HSTC_TASK_VIEW");
        TASK_PERMISSIN_MAP.put("tk_mytask_viewflowchart", "HSTC_TASK_VIEW");
        TASK_PERMISSIN_MAP.put("tk_mytask_exportexcel", "HSTC_TASK_EXPORT");
        TASK_PERMISSIN_MAP.put("tk_mytask_pause", "HSTC_TASK_PAUSE");
        TASK_PERMISSIN_MAP.put("tk_cancelpause", "HSTC_TASK_PAUSE");
        TASK_PERMISSIN_MAP.put("tk_mytask_pass", "HSTC_TASK_APPROVE");
        TASK_PERMISSIN_MAP.put("tk_mytask_nopass", "HSTC_TASK_APPROVE");
    }

    private TaskMappingConstant() {
    }
}
