package kd.ssc.hstc.formplugin.web.contract.apply;

import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

/** 
 * 各类申请单 的列表插件
 * 	1.协议解除申请单，2.合同新签申请单，3.合同续签申请单，4.作废申请单
 *
 */
public class ContractApplyListPlugin extends BizTaskCommonList {
}
