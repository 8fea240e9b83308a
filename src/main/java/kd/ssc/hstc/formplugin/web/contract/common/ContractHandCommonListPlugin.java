/*
 * Base list plugin for the signing-step lists that routes every item click through
 * ContractService's permission check.
 */
package kd.ssc.hstc.formplugin.web.contract.common;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

/**
 * 电子签章 和签订纸质合同 的通用列表插件
 *
 */
public class ContractHandCommonListPlugin extends BizTaskCommonList {

    //控制按钮权限
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs after super, so checkPerOfList can skip an event that super has already cancelled.
        ContractService.getInstance().checkPerOfList(evt, this.getView());
    }

}
