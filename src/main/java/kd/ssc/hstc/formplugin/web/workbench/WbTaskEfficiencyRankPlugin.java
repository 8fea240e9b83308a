/*
 * Drives a workbench card that ranks users by task amount or by efficiency over today, this week
 * or this month, and fills up to five top rows plus the current user's own rank. Every trigger
 * (new data, a switch on either tab, a change of sort order or user group) funnels into
 * queryAndRank, which reads the current tab keys and model values each time. queryAndRank builds a
 * task-history filter for the date range and narrows it, and the list of participants, by user
 * group, depending on whether the leader home page is shown. It then gets ranked tuples from
 * TaskService and toggles labels, progress bars and placeholders. beforeF7Select limits the
 * user-group picker to groups created under the current SSC that list the current user.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.business.task.UserGroupService;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.DateUtils;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 工作台任务效率排行
 */
public class WbTaskEfficiencyRankPlugin extends WbCardCommonPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final String TAB_RANKTYPE = "tabranktype";
    private static final String AMOUNTRANK = "amountrank";

    private static final String TAB_DATERANGETYPE = "tabdaterangetype";
    private static final String TODAY = "today";
    private static final String THISWEEK = "thisweek";

    private static final String FLEXTOP = "flextop";
    private static final String PROGRESSBAR = "progressbar";
    private static final String USERNAME = "username";
    private static final String LBLCOSTTIME = "lblcosttime";
    private static final String LBLTOP = "lbltop";
    /**
     * Number of row slots on the card: control keys such as flextop, progressbar, username,
     * lblcosttime and lbltop are built by appending 1..TOPNUM, so the form needs that many of
     * each.
     */
    private static final int TOPNUM = 5;
    private static final String LBLCURRENTSEQ = "lblcurrentseq";
    private static final String FLEXPANELCURRUSER = "flexpanelcurruser";
    private static final String USERGROUP = "usergroup";
    private static final String ORDERSEQ = "orderseq";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // In the leader view the group picker is hidden and the group comes from getUsergroupId.
        // Otherwise the sort-order control is hidden and the picker defaults to the first group
        // returned for the current user.
        if (ifShowLeaderHomePage()) {
            getView().setVisible(Boolean.FALSE, USERGROUP);
        } else {
            //隐藏排行的排序方式控件
            getView().setVisible(Boolean.FALSE, ORDERSEQ);

            List<Long> userGroupIds = UserGroupService.getUsergroupIds(getSscId(), RequestContext.getOrCreate().getCurrUserId());
            if (userGroupIds != null) {
                getModel().setValue(USERGROUP, userGroupIds.get(0));
            }
        }

        // ifOrderByDesc still reads orderseq in the non-leader branch, where that control is
        // hidden, so its model value decides the order there too.
        queryAndRank(getRankType(), getUnitType(), getCurrCardUsergroupId(),ifOrderByDesc());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tabranktype = this.getControl(TAB_RANKTYPE);
        tabranktype.addTabSelectListener(this);
        Tab tabdaterangetype = this.getControl(TAB_DATERANGETYPE);
        tabdaterangetype.addTabSelectListener(this);

        BasedataEdit usergroupEdit = getView().getControl(USERGROUP);
        usergroupEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        queryAndRank(getRankType(), getUnitType(), getCurrCardUsergroupId(),ifOrderByDesc());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String changePro = args.getProperty().getName();
        // Only sort-order and user-group changes re-rank. If orderseq is cleared, the old value is
        // put back between beginInit and endInit, so the restore is not handled as a new user
        // change and no query runs.
        if (ORDERSEQ.equals(changePro) || USERGROUP.equals(changePro) ){
            if (ORDERSEQ.equals(changePro) && ObjectUtils.isEmpty(getModel().getDataEntity().getString(ORDERSEQ))){
                getModel().beginInit();
                getModel().setValue(ORDERSEQ, args.getChangeSet()[0].getOldValue());
                getModel().endInit();
            }else {
                queryAndRank(getRankType(), getUnitType(), getCurrCardUsergroupId(),ifOrderByDesc());
            }
        }
    }

    private String getRankType(){
        Tab tab = this.getControl(TAB_RANKTYPE);
        return tab.getCurrentTab();
    }

    private String getUnitType(){
        Tab tab = this.getControl(TAB_DATERANGETYPE);
        return tab.getCurrentTab();
    }

    /**
     * In the leader view this returns the base plugin's group id, where -1 means no single group
     * (see queryAndRank). Otherwise it reads the id of the picked group through the "usergroup.id"
     * path.
     */
    public long getCurrCardUsergroupId() {
        if (ifShowLeaderHomePage()) {
            return getUsergroupId();
        }
        return getModel().getDataEntity().getLong(USERGROUP + ".id");
    }

    /**
     * 是否倒序排列
     * @return true: 倒序 false:正序
     */
    private boolean ifOrderByDesc(){
        // Only the value "2" means descending; any other value, empty included, gives ascending
        // order.
        return "2".equals(getModel().getDataEntity().getString(ORDERSEQ));
    }


    private void queryAndRank(String rankType, String dateRangeType, long usergroupId,boolean ifOrderDesc){
        // 开始日期
        Date endDate = new Date();
        Date startDate;
        // Any tab key other than today or thisweek falls back to the first day of the current
        // month; the end is always the current moment.
        if (TODAY.equals(dateRangeType)) {
            startDate = new Date();
        } else if (THISWEEK.equals(dateRangeType)) {
            WeekInfo weekInfo = DateUtils.getWeekInfo(new Date());
            startDate = weekInfo.getStartDate();
        } else {
            startDate = DateUtils.getFirstDayOfCurrentMonth();
        }

        //参与排行的人员
        List<Long> userIdList = new ArrayList<>();
        long sscid = this.getSscId();
        QFilter qFilter = TaskIndexDataService.getTaskHistoryQFilter(sscid, startDate, endDate);
        boolean ifShowForLeader = ifShowLeaderHomePage();
        if (ifShowForLeader) {
            // -1 means no single group is chosen, so the scope widens to managed groups or, for a
            // full-rights admin, to every group user of the SSC.
            if(usergroupId != -1){
                QFilter groupFilter = new QFilter("usergroup","=",usergroupId);
                qFilter.and(groupFilter);
                userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(Sets.newHashSet(usergroupId)));
            }else {
                //处理管理的业务组内的员工
                if(!isSysAdminAndAllRight()){
                    String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                    Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid), currUserId);
                    if(!ObjectUtils.isEmpty(manageGroupSet)){
                        qFilter.and(new QFilter("usergroup", "in", manageGroupSet));
                        userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(manageGroupSet));
                    }
                    qFilter.and(new QFilter("usergroup", "!=", 0L));
                }else {
                    userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(sscid));
                }
            }
        } else {
            // Outside the leader view, ranking is always restricted to exactly one group, the one
            // picked in the form.
            qFilter.and(new QFilter("usergroup","=",usergroupId));
            userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(Sets.newHashSet(usergroupId)));
        }

        //排序
        List<Tuple<DynamicObject, BigDecimal>> taskRankList;
        // The two queries take different flag arguments. The five unit labels are swapped so each
        // row shows the unit of the chosen rank type.
        if (AMOUNTRANK.equals(rankType)) {
            taskRankList = TaskService.getInstance().queryRankTaskAmount(new QFilter[]{qFilter}, true,userIdList);
            this.getView().setVisible(Boolean.TRUE, new String[]{"lblunitamount1", "lblunitamount2", "lblunitamount3", "lblunitamount4", "lblunitamount5"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"lblunitefficiency1", "lblunitefficiency2", "lblunitefficiency3", "lblunitefficiency4", "lblunitefficiency5"});
        } else {
            taskRankList = TaskService.getInstance().queryRankTaskEfficiency(new QFilter[]{qFilter}, false, ifShowForLeader,userIdList);
            this.getView().setVisible(Boolean.FALSE, new String[]{"lblunitamount1", "lblunitamount2", "lblunitamount3", "lblunitamount4", "lblunitamount5"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"lblunitefficiency1", "lblunitefficiency2", "lblunitefficiency3", "lblunitefficiency4", "lblunitefficiency5"});
        }

        // Empty result: all five rows are hidden, the user's rank reads "0" and the no-data panel
        // is shown. The early return is required because Collections.max below throws on an empty
        // list.
        if (ObjectUtils.isEmpty(taskRankList)) {
            for (int i = 1; i <= TOPNUM; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEXTOP + i});
            }
            ControlUtil.setLabelText(this.getView(), LBLCURRENTSEQ, "0");
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata"});
            return;
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata"});
        }

        // The current user's rank panel is shown only outside the leader view.
        if(ifShowLeaderHomePage())
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELCURRUSER});
        else
            this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELCURRUSER});

        //列表倒序显示后,需要倒序设置数据
        if (ifOrderDesc){
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap1","imageap2","imageap3"});
            this.getView().setVisible(Boolean.TRUE,  new String[]{"lbltop1","lbltop2","lbltop3"});
            //列表倒序显示后,最后一位是第一条
            int lastSeq = taskRankList.size();
            for (int i = 0; i < TOPNUM; i++) {
                int tempSeq = lastSeq - i;
                if (tempSeq == 0) break;
                ControlUtil.setLabelText(this.getView(), LBLTOP + (i + 1), String.valueOf(tempSeq));
            }
            //再倒序
            Collections.reverse(taskRankList);
        }else {
            // Ascending order uses medal images for the first three rows and plain labels 1..5.
            this.getView().setVisible(Boolean.TRUE, new String[]{"imageap1","imageap2","imageap3"});
            this.getView().setVisible(Boolean.FALSE,  new String[]{"lbltop1","lbltop2","lbltop3"});
            for (int i = 1; i <= TOPNUM; i++) {
                ControlUtil.setLabelText(this.getView(), LBLTOP + i, String.valueOf(i));
            }
        }
        //计算进度条的最大值
        BigDecimal currMaxValue = Collections.max(taskRankList.stream().map(x -> x.item2).collect(Collectors.toList()));
        BigDecimal yMaxValue = TaskIndexDataService.getBaseYMaxValue(currMaxValue);

        // A user missing from this list shows rank 0, not the rank of an earlier query.
        ControlUtil.setLabelText(this.getView(), LBLCURRENTSEQ, "0");
        int index;
        // index is the 1-based position in the list as displayed, after any reversal; it is used
        // both for the current user's rank and for the slot number.
        for (index = 1; index <= taskRankList.size(); index++) {
            Tuple<DynamicObject, BigDecimal> tuple = taskRankList.get(index - 1);
            long userId = tuple.item1.getLong("id");
            String userName = tuple.item1.getString("name");
            // The value is rounded HALF_UP to two decimals and used both as the bar text and as
            // the row label.
            String value = tuple.item2.setScale(2, RoundingMode.HALF_UP).toString();
            if (RequestContext.getOrCreate().getCurrUserId() == userId) {
                ControlUtil.setLabelText(this.getView(), LBLCURRENTSEQ, index + "");
            }
            if (index <= TOPNUM) {
                // Percent is value/yMax rounded to two decimals, then times 100. For example, 37
                // against a yMax of 50 gives 0.74, so the bar is at 74.
                int percent = tuple.item2.divide(yMaxValue, 2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).intValue();
                ProgressBar bar = this.getView().getControl(PROGRESSBAR + index);
                bar.setPercent(percent, value);
                ControlUtil.setLabelText(this.getView(), USERNAME + index, userName);
                ControlUtil.setLabelText(this.getView(), LBLCOSTTIME + index, value);
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEXTOP + index});
            }
        }

        // index carries over from the loop, so slots past the list size are hidden: 3 entries hide
        // flextop4 and flextop5. With 5 or more entries index is already past TOPNUM and nothing
        // is hidden.
        for (; index <= TOPNUM; index++) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXTOP + index});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only the user-group picker is filtered: groups created under the current SSC whose entry
        // rows include the current user.
        String name = beforeF7SelectEvent.getProperty().getName();
        if( USERGROUP.equals(name)){
            QFilter qFilter = new QFilter("createorg", "=", this.getSscId());
            qFilter.and(new QFilter("entryentity.userfield", "=", RequestContext.getOrCreate().getCurrUserId()));
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }
}
