/*
 * Shows only rows whose activity is the one resolved for hlcm_electricsign_csign, and hands
 * toolbar actions and dialog callbacks to ElectricSignService. initialize resolves the activity id
 * and attaches a row filter to the show parameter. The column and sort hooks freeze the avatar and
 * name columns and order the rows. itemClick, closedCallBack and confirmCallBack each call super
 * first, then pass the view, this plugin and the list entity key hlcm_electric_csignlist to the
 * service.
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
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.formplugin.web.contract.common.ContractHandCommonListPlugin;

/**
 * 电子-公司用章 列表插件
 *
 */
public class ElectricCompanySignListPlugin extends ContractHandCommonListPlugin {

    @Override
    public void initialize() {
        super.initialize();

        //设置电子-公司用章只能查看节点在 公司用章 上的单据
        Long activityId = ElectricSignService.getInstance().getActivityId("hlcm_electricsign_csign");
        // A null or zero id adds no filter, so the list then shows rows of any step.
        if(activityId==null || activityId == 0){
            return;
        }
        // activityins != 0 keeps only rows that have an activity instance. The and-ed clause
        // further requires the row's activity to be the resolved one.
        QFilter qFilter = new QFilter("hlcm_electric_csignlist.activityins", "!=", 0L);
        qFilter.and(new QFilter("hlcm_electric_csignlist.activity.id", "=", activityId));
        Map<String, List<QFilter>> map = new HashMap<>();
        // Keyed by the list entity whose fields the filter uses, not by the bill object
        // "hlcm_electricsign_csign", so the list is narrowed to its step.
        map.put("hlcm_electric_csignlist", Lists.newArrayList(qFilter));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("MultEntity_JoinOnRelationMap", map);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        //冻结列
        Set<String> set=new HashSet<>();
        set.add("hlcm_electric_csignlist.person.headsculpture");//简历头像
        set.add("hlcm_electric_csignlist.signapply.empname");//员工姓名
        //设置第一列图片列冻结
        List<IListColumn> columns = args.getListColumns();
        // Same effect as ContractService.beforeCreateListColumns, done inline: matching columns
        // become fixed, and the others keep their setting.
        columns.forEach(item -> {
            if(set.contains(item.getListFieldKey())){
                item.setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
       //按激活状态的单据
        event.setOrderBy("tasklevelid.priority asc,receivetime asc,hlcm_electric_csignlist.signapply.signeddate asc");

    }

    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The entity key passed here tells the shared service which list it acts on; the sibling
        // lists pass their own keys.
        ElectricSignService.getInstance().electricSignOpOfList(this, this.getView(),  evt,"hlcm_electric_csignlist");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        ElectricSignService.getInstance().closedCallBack(closedCallBackEvent,this.getView(),"hlcm_electric_csignlist",this);

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        ElectricSignService.getInstance().confirmCallBack(messageBoxClosedEvent,this.getView(),"hlcm_electric_csignlist",this);

    }
}
