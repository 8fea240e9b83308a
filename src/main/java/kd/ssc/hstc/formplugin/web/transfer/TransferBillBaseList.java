package kd.ssc.hstc.formplugin.web.transfer;

import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

/**
 * 转交处理-单据列表基类
 *
 */
public class TransferBillBaseList extends BizTaskCommonList {
}
