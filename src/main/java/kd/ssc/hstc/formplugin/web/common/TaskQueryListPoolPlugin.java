/*
 * List plugin for task pool queries, extending TaskListButtonPlugin. After data binding it warns
 * the user if the task sync cache for the list's main entity holds a value. While filtering it can
 * empty the list for preview and puts the default priority and receive-time order first. Before a
 * toolbar item with an entry in the task permission map runs, it checks the user's right and
 * cancels the click when the user has none. The export item skips the base class's click handling.
 * preOpenForm and beforeBindData only call the base class.
 */
package kd.ssc.hstc.formplugin.web.common;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.ssc.plugin.TaskListButtonPlugin;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCache;
import kd.ssc.hstc.business.taskdatasync.cache.FullBizTaskAppCacheFactory;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;
import kd.ssc.hstc.common.constant.TaskMappingConstant;
import kd.ssc.hstc.util.ObjectUtils;

public class TaskQueryListPoolPlugin extends TaskListButtonPlugin {

    private static final Log LOGGER = LogFactory.getLog(TaskQueryListPoolPlugin.class);
    /**
     * Lower task level priority first, then the oldest received; this pair is always kept at the
     * front of the order.
     */
    private static final String DEFAULT_ORDERSTR = "tasklevelid.priority asc,receivetime asc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String mainEntityNumber = getMainEntityNumber();
        FullBizTaskAppCache bizTaskAppCache = FullBizTaskAppCacheFactory.getFullBizTaskAppCache(mainEntityNumber);
        // The cache is keyed by the main entity form id derived from the list's bill form id; any
        // non-empty value is taken as a sync in progress, and the list still loads, with only a
        // notification shown.
        String cacheValue = bizTaskAppCache.queryCache();
        if (StringUtils.isNotEmpty(cacheValue)) {
            getView().showErrorNotification(ResManager.loadKDString("任务数据正在同步更新，请稍后刷新列表重试。",
                    "TaskQueryListPoolPlugin_0", "ssc-hstc-formplugin"));
        }
    }


    private String getMainEntityNumber() {
        // Assumes the plugin is attached to a list view; the cast fails otherwise.
        ListView listView = (ListView)this.getView();
        String billFormId = listView.getBillFormId();
        return BizTaskEntityUtil.getMainEntityFormId(billFormId);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        // 实现预览
        boolean isPreview = ObjectUtils.getBooleanValOfObject(this.getView().getFormShowParameter()
                .getCustomParam("isPreview"));
        if (isPreview) {
            List<QFilter> listFilter = event.getQFilters();
            // 1 != 1 never matches, so a preview shows the list layout with no rows.
            QFilter qFilter = new QFilter("1", "!=", "1");
            listFilter.add(qFilter);
            LOGGER.info("PreViewing");
        }

        /**
         * 增加排序，默认按照级别、接收时间升序
         */
        String orderStr = event.getOrderBy();
        // An empty order or one equal to the default becomes the default alone, with nothing
        // duplicated; for example "billno desc" becomes "tasklevelid.priority asc,receivetime
        // asc,billno desc".
        if (ObjectUtils.isEmpty(orderStr) || DEFAULT_ORDERSTR.equals(orderStr)) {
            orderStr = DEFAULT_ORDERSTR;
        } else {
            orderStr = DEFAULT_ORDERSTR + ',' + orderStr;
        }
        event.setOrderBy(orderStr);
    }


    /**
     * 列表单据编号超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey=evt.getItemKey();
        // Only item keys found in the permission map are checked; every other item passes
        // untouched.
        if(TaskMappingConstant.TASK_PERMISSIN_MAP.containsKey(itemKey)){
            Boolean updateListFlag = SSCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(),false);
            // When the helper returns true, the method returns without the per-item check and
            // without cancelling the click.
            if(updateListFlag) {
                LOGGER.info("SSCPermissionServiceHelper.updateListFlag");
                return ;
            }

            long userId = RequestContext.get().getCurrUserId();
            boolean superUser = SSCPermissionServiceHelper.isSuperUser();
            boolean hasPermByPermItemNum = SSCPermissionServiceHelper.hasPerm(userId, "40A+670S4LST", "task_task",
                    TaskMappingConstant.TASK_PERMISSIN_MAP.get(itemKey));
            // The click is blocked only when the user is neither a super user nor holds the mapped
            // permission item; the message names the task_task entity and the permission item, and
            // cancelling stops itemClick from running.
            if(!superUser && !hasPermByPermItemNum){
                String otherCaption = EntityMetadataCache.getDataEntityType("task_task").getDisplayName().getLocaleValue();
                String permissionName = PermItemHelper.getPermItemNameById(TaskMappingConstant.TASK_PERMISSIN_MAP.get(itemKey));
                String msg = SSCPermissionServiceHelper.getNoPermTips(otherCaption,permissionName);
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
                return;
            }
            LOGGER.info("SSCPermissionServiceHelper.hasPermByPermItemNum");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        // The export key returns before super.itemClick, so the base button handling never runs
        // for it; all other keys go to the base class.
        if("tk_mytask_exportexcel".equals(itemKey)){
            return ;
        }
        super.itemClick(evt);
    }
}
