/*
 * Single-letter voucher bill states, running A to D from temporarily saved to deleted.
 */
package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * 凭证实体单据状态
 */
public class VoucherBillState {
	public final static String TEMPORARY = "A";// 暂存
	public final static String SUBMITED = "B";// 已提交
	public final static String AUDITED = "C";// 已审核
	public final static String CANCELED = "D";// 已删除
}
