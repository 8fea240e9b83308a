/*
 * Customizes the list of paper-sign completion items for the activity of hlcm_papersign_comp,
 * following the same pattern as the start and check lists. The joined entity hlcm_paper_complist
 * is limited at initialization to live items of that activity. Two of its fields are passed to
 * column creation, and a three-level sort is set. Clicks, closed callbacks and confirmation
 * callbacks are forwarded to PaperSignService with the completion-list entity key and this plugin.
 */
package kd.ssc.hstc.formplugin.web.contract.papersign;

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
 * description: 表单插件 合同纸质稿事项清单 完成事项单列表
 *
 */
public class PaperSignComListPlugin extends ContractHandCommonListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The activity is looked up by the completion bill key. If the lookup yields null or 0, no
        // join-on filter is built and the list shows items without that restriction.
        Long activityId = PaperSignService.getInstance().getActivityId("hlcm_papersign_comp");
        if (activityId == null || activityId == 0) {
            return;
        }
        // The join filter requires a non-zero activity instance and the resolved activity id on
        // the completion-list entity.
        QFilter qFilter = new QFilter("hlcm_paper_complist.activityins", "!=", 0L);
        qFilter.and(new QFilter("hlcm_paper_complist.activity.id", "=", activityId));
        // 关联实体的连接过滤条件，限定为当前活动的事项
        Map<String, List<QFilter>> map = new HashMap<>();
        // Keyed by the list entity whose fields the filter uses, not by the bill object
        // "hlcm_papersign_comp", so the list is narrowed to its step.
        map.put("hlcm_paper_complist", Lists.newArrayList(qFilter));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("MultEntity_JoinOnRelationMap", map);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> set = new HashSet<>();
        set.add("hlcm_paper_complist.person.headsculpture");
        set.add("hlcm_paper_complist.signapply.empname");
        ContractService.getInstance().beforeCreateListColumns(args, set);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Ordering is by task priority, then receive time, then signed date, each ascending. A
        // later key only decides between rows that tie on every earlier one.
        event.setOrderBy("tasklevelid.priority asc,receivetime asc,hlcm_paper_complist.signapply.signeddate asc");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The service receives this plugin, the view, the click event and the completion-list
        // entity key.
        PaperSignService.getInstance().paperSignOpOfList(this, this.getView(), evt, "hlcm_paper_complist");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        PaperSignService.getInstance().closedCallBack(closedCallBackEvent, this.getView(), "hlcm_paper_complist", this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirmation results from message boxes are processed by the service for the
        // completion-list entity.
        PaperSignService.getInstance().confirmCallBack(messageBoxClosedEvent, this.getView(), "hlcm_paper_complist", this);
    }
}
