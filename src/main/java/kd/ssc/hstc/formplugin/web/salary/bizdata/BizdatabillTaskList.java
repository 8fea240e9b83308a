package kd.ssc.hstc.formplugin.web.salary.bizdata;

/**
 * 业务数据填报单待处理列表
 */
public class BizdatabillTaskList extends BizdataBillList {
}
