/*
 * Shared singleton helper that task list and task detail plugins call to run business operations
 * and to refresh, close or open pages in a chain of tree page, list page, detail page and child
 * page. Detail-page lifecycle calls are passed straight to TaskDetailPageService. The other
 * methods find related views through the parent page id in FormShowParameter or a child page id
 * kept in the page cache, change those views, and then call sendFormAction so the changes reach
 * the client. Business operations go through HSTCServiceHelper.invokeBizOperation, and any client
 * actions it returns are forwarded to the target page. The class also builds task query filters
 * from the node's custom parameters, opens approval detail pages, and builds show parameters for
 * the task pool list.
 */
package kd.ssc.hstc.formplugin.web.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sdk.ssc.hstc.common.TaskDetailPageService;
import kd.ssc.hstc.business.servicehelper.HSTCServiceHelper;
import kd.ssc.hstc.common.enums.TaskApprovePageInvokerEnum;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveShowFormHelper;
import kd.ssc.hstc.util.ObjectUtils;

public class TaskCommonService {
    private static final Log LOGGER = LogFactory.getLog(TaskCommonService.class);

    //使用内部类实现线程安全的单例模式
    private static class InstanceHolder {
        /**
         * Created the first time getInstance touches InstanceHolder; the class holds no instance
         * fields, so every caller shares this one stateless object.
         */
        private static final TaskCommonService INSTANCE = new TaskCommonService();
    }

    //返回该类的实例
    public static TaskCommonService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 判断是否需要刷新当前页面
     * @param detailView 当前详情页视图
     * @return true或者false
     */
    public boolean ifUpdateCurrentView(IFormView detailView) {
        // The decision is made entirely by TaskDetailPageService; no extra logic is added here.
        return TaskDetailPageService.getInstance().ifUpdateCurrentView(detailView);
    }

    /**
     * 关闭当前详情页
     * @param detailView 详情页视图
     */
    public void closeCurrentView(IFormView detailView) {
        LOGGER.info("closeCurrentView");
        TaskDetailPageService.getInstance().closeCurrentView(detailView);
    }

    /**
     * Refreshes only the detail page through TaskDetailPageService, without touching parent or
     * child pages; the four-argument overload falls back to this when no open child view needs
     * closing first.
     */
    public void updateCurrentView(IFormView detailView) {
        LOGGER.info("updateCurrentView");
        TaskDetailPageService.getInstance().updateCurrentView(detailView);
    }

    /**
     * Passes the closing event through unchanged, so the shared detail-page service decides what
     * happens when the detail page closes.
     */
    public void beforeClosed(IFormView detailView,BeforeClosedEvent beforeClosedEvent){
        TaskDetailPageService.getInstance().beforeClosed(detailView,beforeClosedEvent);
    }

    /**
     * <p>invoke biz type operation and send acts to the client</p>
     *
     * @param detailView    Fromview
     * @param pageNumber    page number
     * @param pageId        pageid
     * @param opkey         operation key
     * @param operateOption operate option, null of create
     * @return tuple[0] oprationResult, tuple[1] acts
     */
    public Tuple<OperationResult, List<Object>> invokeBizOperationAndSendAction(IFormView detailView,
                  String pageNumber, String pageId, String opkey, OperateOption operateOption) {

        // Only a null option gets replaced with a fresh one tagged currbizappid=hstc; an option
        // supplied by the caller is used as is and is not given that variable.
        if(operateOption == null){
            operateOption = OperateOption.create();
            operateOption.setVariableValue("currbizappid", "hstc");
        }
        // The result map is read for two keys, "acts" (client actions) and "operationResult"; if
        // either value has another type, the casts fail with ClassCastException.
        Map<String, Object> resultMap = (Map<String, Object>) HSTCServiceHelper.invokeBizOperation(pageNumber, pageId, opkey, operateOption);
        List<Object> acts = (List<Object>) resultMap.get("acts");

        // Actions are pushed only when there are some, wrapped in a sendDynamicFormAction
        // addressed to pageId, so the client applies them to the operated page rather than to the
        // detail view that carries the response.
        if (ObjectUtils.isNotEmpty(acts)) {
            Map<String, Object> arg = new HashMap<>(3);
            arg.put("pageId", pageId);
            arg.put("actions", acts);
            IClientViewProxy clientViewProxy = detailView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("sendDynamicFormAction", arg);
        }

        LOGGER.info("pageNumber:{}, pageId:{}, opkey:{}, resultMap:{}", pageNumber, pageId, opkey, resultMap);
        OperationResult operationResult = (OperationResult) resultMap.get("operationResult");

        // acts may be null when the map had none; the caller gets back the same list that was sent
        // to the client.
        return Tuple.create(operationResult, acts);
    }

    /**
     * 刷新当前页面
     * @param detailView 当前详情页
     * @param ifUpdateParentView 是否刷新父页面
     * @param ifRefreshTree 是否刷新树
     * @param ifChildViewClosed 当前页对应的子页面是否进行了关闭处理
     */
    public void updateCurrentView(IFormView detailView,boolean ifUpdateParentView,boolean ifRefreshTree,boolean ifChildViewClosed){
        // The parent is refreshed first, whatever the state of the child page.
        if(ifUpdateParentView){
            updateParentView(detailView,ifRefreshTree);
        }
        String childPageId = detailView.getPageCache().get("childPageId");
        IFormView childView = detailView.getViewNoPlugin(childPageId);
        // With no child view found, or with the caller reporting that the child already closed,
        // the detail page refreshes directly; otherwise the child is closed first.
        if(childView == null || ifChildViewClosed){
            updateCurrentView(detailView);
        }else{
            // Marks in the page cache that the detail view still needs updating, then runs the
            // child page's "close" operation through the business operation path, using the
            // activity number from the show parameters as the page number.
            detailView.getPageCache().put("ifupdate_currentview",String.valueOf(Boolean.TRUE));
            try {
                String pageNumber = (String)detailView.getFormShowParameter().getCustomParam("activityNumber");
                HSTCServiceHelper.invokeBizOperation(pageNumber, childPageId, "close",null);
            } catch (Throwable throwable) {
                //容错，直接关闭子页面
                LOGGER.error(throwable);
                // If the close operation throws, the child is closed directly, so the detail page
                // is not left with an open child.
                childView.close();
            }
            // Runs on both the success and the fallback path.
            detailView.updateView();
        }
    }

    /**
     * 刷新父页面
     * @param detailView 当前详情页
     * @param ifRefreshTree 是否刷新树
     */
    public void updateParentView(IFormView detailView,boolean ifRefreshTree){
        String parentPageId = detailView.getFormShowParameter().getParentPageId();
        IFormView parentView;
        try {
            //本页面操作后，更新父页面，展示新的状态值
            parentView = detailView.getView(parentPageId);
        } catch (Throwable throwable) {
            parentView = detailView.getViewNoPlugin(parentPageId);
        }
        if(parentView == null){
            LOGGER.debug("TaskCommonService_updateParentView parentView is null");
            return ;
        }
        // A list parent gets its "billlistap" grid deselected and reloaded, and optionally the
        // tree one level above it refreshed; any other parent kind is only asked to update its
        // view.
        if(parentView instanceof ListView){
            BillList billList = (BillList)parentView.getControl("billlistap");
            if(billList == null){
                return ;
            }
            //清空列表“已选中标记”
            billList.clearSelection();
            //刷新列表明细数据
            billList.refresh();
            if(ifRefreshTree){
                refreshTaskTree(parentView);
            }
        }else{
            parentView.updateView();
        }
        // Queues the parent's pending changes on this detail view's response so they are sent to
        // the client in this round trip.
        detailView.sendFormAction(parentView);
    }

    /**
     * 刷新详情页及其父页面
     * @param detailView 当前详情页
     * @param refreshTree 是否刷新树和列表
     */
    public void refreshDetailTask(IFormView detailView,boolean refreshTree) {
        LOGGER.info("TaskCommonService_refreshDetailTask ",detailView.getEntityId());
        detailView.updateView();
        if(refreshTree) {
            refreshTaskTreeAndListOfDetail(detailView);
        }
    }

    /**
     * 刷新任务页面的树和列表页
     *
     * @param detailView 任务详情页面
     */
    public void refreshTaskTreeAndListOfDetail(IFormView detailView) {
        LOGGER.info("TaskCommonService_refreshTaskTreeAndListOfDetail ",detailView.getEntityId());
        // Unlike updateParentView, this does not reload the list itself: it registers an
        // "updateview" client callback on the list page, so the list handles the refresh in its
        // own callback; a parent that is not a list is ignored.
        IFormView listView = detailView.getViewNoPlugin(detailView.getFormShowParameter().getParentPageId());
        if(listView instanceof ListView){
            listView.addClientCallBack("updateview");
            detailView.sendFormAction(listView);
        }
    }

    /**
     * 刷新自己的和左侧树的列表
     *
     * @param view 当前打开的页面
     */
    public void refreshTaskTreeAndList(IFormView view) {
        // Same steps as the list branch of updateParentView, applied to the view itself, and here
        // the tree is always refreshed.
        if(view instanceof ListView){
            BillList billList = (BillList)view.getControl("billlistap");
            if(billList == null){
                return ;
            }
            //清空列表“已选中标记”
            billList.clearSelection();
            //刷新列表明细数据
            billList.refresh();
            refreshTaskTree(view);
        }
    }

    /**
     * 刷新左侧树
     * @param listView 当前列表视图
     */
    public void refreshTaskTree(IFormView listView){
        // The list page's parent is the page that holds the task tree.
        IFormView parentView = listView.getViewNoPlugin(listView.getFormShowParameter().getParentPageId());
        if(parentView == null){
            LOGGER.debug("TaskCommonService_refreshTaskTree parentView is null");
            return ;
        }

        String nodeId = (String) listView.getFormShowParameter().getCustomParam("shownodeid");
        LOGGER.debug("TaskCommonService_refreshTaskTree,cur billformid={},nodeid={}",((ListView)listView).getBillFormId(),nodeId);
        // The node id from the "shownodeid" parameter is used as the callback name, so the tree
        // page receives the node to refresh.
        parentView.addClientCallBack(nodeId);
        listView.sendFormAction(parentView);
    }

    /**
     * 关闭父页
     * @param view 当前视图
     */
    public void close(IFormView view){
        // Runs the "close" operation on the parent page, not on the view passed in, and sends it
        // through this view.
        IFormView parentView = view.getParentView();
        if(parentView == null){
            LOGGER.debug("TaskCommonService_close parentView is null");
            return ;
        }
        parentView.invokeOperation("close");
        view.sendFormAction(parentView);
    }

    /**
     * 获取任务数据过滤条件
     * @param view 当前列表视图
     * @param poolType 任务池类型
     * @return 数据过滤条件
     */
    public QFilter getTaskQFilter(IFormView view,String poolType){
        // Rows are always limited to the current user; every other condition is ANDed onto this
        // filter.
        QFilter qFilter = new QFilter("personid", "=", RequestContext.get().getCurrUserId());

        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 共享服务组织缓存到节点到CustomParam中
        long sscId = ObjectUtils.getLongValOfObject(formShowParameter.getCustomParam("showsscid"));
        // A value of 0 means no shared service center filter is added.
        if (sscId != 0) {
            qFilter.and(new QFilter("sscid", "=", sscId));
        }
        //过滤出数据池数据（我的待处理、我的已处理）
        qFilter.and(new QFilter("pooltype", "=", poolType));

        // 任务类型缓存到节点到CustomParam中
        Long taskType = (Long) formShowParameter.getCustomParam("showtasktypeid");
        // Only null skips this condition, so a task type id of 0 would still filter; the bill type
        // below is skipped on 0 instead.
        if (taskType != null ) {
            qFilter.and(new QFilter("tasktypeid", "=", taskType));
        }
        // 单据类型缓存到节点到CustomParam中
        long showbilltype = ObjectUtils.getLongValOfObject(formShowParameter.getCustomParam("showbilltype"));
        if (showbilltype != 0) {
            qFilter.and(new QFilter("billtype", "=", showbilltype));
        }
        return qFilter;
    }

    /**
     * 获取详情页相关参数
     * @param view 详情页对应的View
     * @param taskId 任务ID
     * @param ifProcessing 任务状态（待处理和已处理）
     */
    public void getDetailPageParameter(IFormView view, long taskId,boolean ifProcessing) {
        // 执行打开详情页操作
        TaskApproveShowFormHelper.showFormToApprove(view,"hstc_taskapprove_acthr", taskId, ifProcessing,null,
                TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
    }


    /**
     * 获取流程中心详情页相关参数
     * @param view 详情页对应的View
     * @param taskId 任务ID
     * @param ifProcessing 任务状态（待处理和已处理）
     */
    public void getApproveDetailPageParameter(IFormView view, long taskId,boolean ifProcessing) {
        // 执行打开详情页操作
        TaskApproveShowFormHelper.showFormToApprove(view,"hstc_taskapprove_billhr", taskId, ifProcessing,null,
                TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
    }

    /**
     * 获取打开详情页需要的参数
     * @param listView 列表视图
     * @param isApprove 是否是流程中心页面
     */
    public void openDetail(IFormView listView,boolean isApprove){
        String showPoolType = (String)listView.getFormShowParameter().getCustomParam("showpooltype");
        // The focused row's primary key is taken as the task id, so this view must be a list view.
        long taskId=ObjectUtils.getLongValOfObject(((IListView)listView).getFocusRowPkId());

        boolean ifProcessing=true;
        // Any pool type other than "completed", including null, opens the detail page in
        // processing mode.
        if("completed".equals(showPoolType)){
            ifProcessing=false;
        }

        if(isApprove){
            getApproveDetailPageParameter(listView,taskId, ifProcessing);
        }else{
            getDetailPageParameter(listView,taskId, ifProcessing);
        }
    }

    /**
     * 获取任务池的打开参数
     * @param sscid 共享服务中心ID
     * @param ifProcess 是否是待办状态
     * @param taskType 列表中的节点Key
     * @return 列表打开参数
     */
    public ListShowParameter getShowParameterTaskpool(long sscid, boolean ifProcess, String taskType, QFilter qFilter) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("task_billclassifybase");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("sscid", sscid);
        // true sets tab "process" and false sets "completed"; for example ifProcess=false opens
        // the completed tab.
        if (ifProcess) {
            showParameter.setCustomParam("tab", "process");
        } else {
            showParameter.setCustomParam("tab", "completed");
        }
        showParameter.setCustomParam("tasktype", taskType);
        // The filter is passed as its serialized string; a null filter leaves the "qfilter"
        // parameter unset.
        if (qFilter != null) {
            showParameter.setCustomParam("qfilter", qFilter.toSerializedString());
        }
        return showParameter;
    }
}
