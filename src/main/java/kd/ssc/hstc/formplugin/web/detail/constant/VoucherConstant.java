/*
 * Two field keys plus code values: voucher control levels "1" to "3" (none, weak, strong) and
 * voucher operations "1" to "4".
 */
package kd.ssc.hstc.formplugin.web.detail.constant;

public class VoucherConstant {


	public final static String VOUCHEROPERATION = "voucheroperation";

	public final static String VOUCHERSTATCTRL = "voucherstatctrl";

	public final static String NOVOUCHERCTRL = "1";

	public final static String WEAKVOUCHERCTRL = "2";

	public final static String STRONGVOUCHERCTRL = "3";

	/**
	 * The operation codes restart at "1", so NOHANDLEVOUCHER equals NOVOUCHERCTRL. Compare each
	 * value only against its own field.
	 */
	public final static String NOHANDLEVOUCHER = "1";

	public final static String CREATEVOUCHER = "2";

	public final static String SUBMITVOUCHER = "3";

	public final static String AUDITVOUCHER = "4";

}
