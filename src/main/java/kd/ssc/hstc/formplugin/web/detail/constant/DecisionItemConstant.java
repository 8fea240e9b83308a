package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * String codes for a reviewer's decision on a task, running from "1" (not passed) to "4" (returned
 * to everyone to resubmit).
 */
public class DecisionItemConstant {
    /**
     * 不通过
     */
    public static final String NOPASS = "1";

    /**
     * 驳回
     */
    public static final String REPULSE = "2";

    /**
     * 退回SSC调整
     */
    public static final String RETURNSSC = "3";

    /**
     * 退回所有人重新提单
     */
    public static final String RETURNBOTH = "4";

}
