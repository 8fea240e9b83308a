package kd.ssc.hstc.formplugin.web.parttime;

import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

/**
 * 兼职薪酬任务-发起兼职任务基类插件
 */
public class ParttimeBillBaseList extends BizTaskCommonList {
}
