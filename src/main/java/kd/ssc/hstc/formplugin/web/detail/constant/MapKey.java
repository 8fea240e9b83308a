package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * Key names for the maps used in SSC distributed-transaction compensation, grouped into workflow
 * task, rule task-completion component and extension plugin. Several keys share the same string
 * across groups. For example, COMPENKEY_WFTASK_BILLID and COMPENKEY_RULETASK_BILLID are both
 * "billId", and both TASKTYPEID constants are "taskTypeId". Maps from different groups therefore
 * collide on these keys if merged.
 */
public class MapKey {
    // SSC段分布式事务补偿key，工作流任务相关key
    public static final String COMPENKEY_WFTASK_BILLID = "billId";// 实体单据ID
    public static final String COMPENKEY_WFTASK_BILLTYPEID = "billTypeId";// 实体单据类型ID
    public static final String COMPENKEY_WFTASK_TASKTYPEID = "taskTypeId";// 任务业务类型编码
    public static final String COMPENKEY_WFTASK_WORKFLOWID = "workflowId";// 业务流程ID

    // SSC段分布式事务补偿key，规则部分任务完成组件相关key
    public static final String COMPENKEY_RULETASK_TASKTYPEID = "taskTypeId";// 任务业务类型编码
    /**
     * Same string as COMPENKEY_WFTASK_BILLTYPEID, although this one is described as a type number
     * rather than an id.
     */
    public static final String COMPENKEY_RULETASK_BILLTYPEID = "billTypeId";// 实体单据类型编码
    public static final String COMPENKEY_RULETASK_BILLID = "billId";// 实体单据ID
    public static final String COMPENKEY_RULETASK_SSCID = "sscId";// SSC任务ID
    public static final String COMPENKEY_RULETASK_EXECUTEOPNUMBER = "executeOpNumber";// 执行时的操作编码
    public static final String COMPENKEY_RULETASK_REVERSEOPNUMBER = "reverseOpNumber";// 回滚时执行的反操作编码

    public static final String COMPENKEY_RULETASK_TASKSUBJECTID = "taskSubjectId";// 任务主题id

    // SSC段分布式事务补偿key，扩展插件相关key
    public static final String COMPENKEY_SYN_WFSTAS_TASKID = "taskId";// SSC任务ID
    public static final String COMPENKEY_SYN_WFSTAS_AUDTMSG = "msg";// 审批信息文本
    public static final String COMPENKEY_SYN_WFSTAS_CHECKPERSON = "checkPerson";// 审批人ID
}
