package kd.ssc.hstc.formplugin.web.common;

import kd.bos.form.FormShowParameter;

/**
 * 任务审批-基础数据类操作-操作过程需要做的定制功能的个性化操作，只需要实现此处的定义即可
 */
public interface TaskApproveHrBaseFormFunction {

    /**
     * 根据客户的定制化要求，向客户要实例化的弹出界面里面增加页面参数。
     */
    void appendCustomParams();


    /**
     * 是否要打开实体相关的界面
     */
    boolean openBillView();

    /**
     * 是否打开标准的实体界面
     */
    boolean openStandardBillView();

    /**
     * 打开标准的界面，有的地方需要修改参数，有的地方不需要修改参数，所以这里在外面进一步传入具体的参数，如果参数没有定制，就在这里原样返回即可。
     */
    FormShowParameter doOpenStandardBillView();

}
