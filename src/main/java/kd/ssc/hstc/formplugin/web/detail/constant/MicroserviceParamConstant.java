package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * 微服务用到的参数
 *
 */
public class MicroserviceParamConstant {

    /**
     *
     * 撤销的任务id集合
     */
    public static final String WITHDRAWAL_ID_LIST = "withdrawalIdList";

    /**
     * 减分规则id集合
     */
    public static final String SUBSCORE_RULE_LIST = "subScoreRuleList";

}
