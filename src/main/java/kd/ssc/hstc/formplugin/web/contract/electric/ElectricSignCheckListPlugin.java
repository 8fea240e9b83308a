/*
 * Restricts the list to rows whose activity is the one resolved for hlcm_electricsign_check, and
 * freezes the avatar and employee-name columns through ContractService. Rows are sorted ascending
 * by priority, receive time and signed date. Item clicks and the closed and confirm callbacks call
 * super first, then pass the view, this plugin and the key hlcm_electric_checklist to
 * ElectricSignService.
 */
package kd.ssc.hstc.formplugin.web.contract.electric;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.formplugin.web.contract.common.ContractHandCommonListPlugin;
import kd.ssc.hstc.formplugin.web.contract.common.ContractService;

/** 
 * 电子-归档 列表插件
 *
 */
public class ElectricSignCheckListPlugin extends ContractHandCommonListPlugin {

    @Override
    public void initialize() {
        super.initialize();

        //设置电子-归档只能查看节点在归档上的单据
        Long activityId = ElectricSignService.getInstance().getActivityId("hlcm_electricsign_check");
        // Null or zero means no activity was resolved. No filter is set, and rows of every step
        // stay visible.
        if (activityId == null || activityId == 0) {
            return;
        }
        // activityins != 0 drops rows with no activity instance, and the second clause keeps only
        // those at the resolved activity.
        QFilter qFilter = new QFilter("hlcm_electric_checklist.activityins", "!=", 0L);
        qFilter.and(new QFilter("hlcm_electric_checklist.activity.id", "=", activityId));
        Map<String, List<QFilter>> map = new HashMap<>();
        // Keyed by the list entity whose fields the filter uses, not by the bill object
        // "hlcm_electricsign_check", so the list is narrowed to its step.
        map.put("hlcm_electric_checklist", Lists.newArrayList(qFilter));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("MultEntity_JoinOnRelationMap", map);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        //冻结列
        Set<String> set = new HashSet<>();
        set.add("hlcm_electric_checklist.person.headsculpture");//简历头像
        set.add("hlcm_electric_checklist.signapply.empname");//员工姓名

        // Unlike the other two electric lists, freezing goes through the shared ContractService
        // helper; the effect is the same.
        ContractService.getInstance().beforeCreateListColumns(args,set);

    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //默认按所有级别的优先级升序
        //按激活状态的单据
        //合同签订日期正序
        event.setOrderBy("tasklevelid.priority asc,receivetime asc,hlcm_electric_checklist.signapply.signeddate asc");

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Passes hlcm_electric_checklist so that the shared service works on this list's entity.
        ElectricSignService.getInstance().electricSignOpOfList(this, this.getView(), evt,"hlcm_electric_checklist");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        ElectricSignService.getInstance().closedCallBack(closedCallBackEvent,this.getView(),"hlcm_electric_checklist",this);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        ElectricSignService.getInstance().confirmCallBack(messageBoxClosedEvent,this.getView(),"hlcm_electric_checklist",this);

    }
}
