/*
 * Backs a task-approval form. Before the form opens, it cancels the open unless the caller is the
 * admin view or the task still belongs to the current person. During beforeBindData it first adds
 * derived values to the cached form show parameters: the real bill id, the assign id, and the ERP
 * and bound-bill numbers. Later steps and events read those values back to set button visibility,
 * open the bill view, fill the audit and pause records, and build the check-point grid. That grid
 * has a select-all row with id "0" followed by one row per check point. Checkbox edits and row
 * clicks keep the two kinds of row consistent through a "checkPass" page-cache flag. A mutex cache
 * is set on binding and released before closing.
 */
package kd.ssc.hstc.formplugin.web.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.ssc.hstc.business.repository.TaskbillRepository;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.business.service.EasWorkflowService;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.service.WorkflowService;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.common.constant.TaskMappingConstant;
import kd.ssc.hstc.common.image.SscImageServiceUtil;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * It implements RowClickEventListener so the check-point entry can report row clicks to
 * entryRowClick. Here doOpenStandardBillView returns null, so a standard bill view is only opened
 * when a subclass overrides it.
 */
public class TaskApproveHrBaseFormPlugin extends AbstractFormPlugin
      implements RowClickEventListener, TaskApproveHrBaseFormFunction {

  private static final Log LOGGER = LogFactory.getLog(TaskApproveHrBaseFormPlugin.class);

  @Override
  public void preOpenForm(PreOpenFormEventArgs args) {

    super.preOpenForm(args);

    String fromValue = ObjectUtils.getStringValOfObject(args.getFormShowParameter()
        .getCustomParam("from"));

    // A "from" value of "admin" skips the current-person check entirely, so administrators can
    // open tasks that are assigned to someone else.
    boolean isAdminView = "admin".equals(fromValue);

    if (isAdminView) {

      return;
    }

    long taskId = ObjectUtils.getLongValOfObject(args.getFormShowParameter()
        .getCustomParam("taskid"));

    // For any other caller, the "taskid" custom parameter must still map to the current person.
    // Otherwise the open is cancelled and the user is told that the task's handler has changed.
    if (!TaskService.getInstance()
        .checkIfForCurrentPerson(taskId)) {

      args.setCancel(true);
      args.setCancelMessage(
          ResManager.loadKDString("当前任务处理人已发生变化，不能处理该任务。", "TaskApproveHrBaseFormPlugin_2", "ssc-hstc-formplugin"));
    }
  }

  @Override
  public void initialize() {

    super.initialize();
    // Toolbar items are routed to itemClick and the "nexttask" button to click. Both handlers run
    // TaskApproveFormHelper.preValidate before doing anything.
    this.addItemClickListeners("toolbarap");
    this.addClickListeners("nexttask");

    String pageId = this.getView().getPageId();

    LOGGER.info("-------TaskApproveHrBaseFormPlugin: {}", pageId);
  }

  @Override
  public void registerListener(EventObject evt) {

    super.registerListener(evt);
    String poolTypeMyTask =
        TaskApproveFormHelper.getCustomParam(getView(), "pooltype-mytask");
    // Row-click toggling is only wired up when the "pooltype-mytask" parameter is not the COMPLETE
    // pool, so clicking rows of a completed task changes nothing through entryRowClick.
    if (!StringUtils.equals(TaskPoolTypeEnum.COMPLETE.getValue(), poolTypeMyTask)) {

      AbstractGrid checkPointEntry = (AbstractGrid) this.getView()
          .getControl("entryentity");

      checkPointEntry.addRowClickListener(this);
    }
  }

  @Override
  public void createNewData(BizDataEventArgs e) {

    super.createNewData(e);
  }

  @Override
  public void afterCreateNewData(EventObject e) {

    super.afterCreateNewData(e);
  }

  @Override
  public void beforeBindData(EventObject e) {

    super.beforeBindData(e);

    // This must run first: setAuditButtonVisble reads "assignid" and "assignId", and viewflowchart
    // reads "actrealbillid" and "erpNumber". All of these are written here.
    this.appendCustomParams();

    this.setEmbedViewVisible();

    // The result only decides whether a log line is written. The bill view itself has already been
    // opened, or skipped, inside openBillView.
    boolean showFlag = this.openBillView();
    this.setAuditButtonVisble();
    this.setAuditRecord();
    this.setArtiCheckPoint();
    if (showFlag) {
      LOGGER.info("showFlag:{}", showFlag);
    }
    // This pairs with releaseMutexCache in beforeClosed.
    TaskApproveFormHelper.setMutexCache(getView());

  }

  /**
   * The three setters write custom parameters first. The show parameter is cached afterwards so
   * that events handled later on this page can read the added values back.
   */
  @Override
  public void appendCustomParams() {

    this.setActRealBillId();
    this.setAssignId();
    this.setErpNumberAndBindbillNumber();
    this.getView()
        .cacheFormShowParameter();
  }

  private void setActRealBillId() {

    FormShowParameter formShowParameter = this.getView()
        .getFormShowParameter();

    Long taskid =
        TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
    boolean processingTask = TaskApproveFormHelper.isProcessingTask(this.getView());
    // The processingTask flag is passed through so the service knows which kind of task record to
    // look up the real bill id from.
    String actrealbillid =
        TaskService.getInstance()
            .queryRealBillId(taskid, processingTask);

    formShowParameter.setCustomParam("actrealbillid", actrealbillid);
  }

  private void setAssignId() {

    FormShowParameter formShowParameter = this.getView()
        .getFormShowParameter();

    Long taskid =
        TaskApproveFormHelper.getCustomParam(this.getView(), "taskid", Long.class);
    boolean processingTask = TaskApproveFormHelper.isProcessingTask(this.getView());
    DynamicObject taskDy =
        TaskService.getInstance()
            .queryTaskData(taskid, "assignid", processingTask);

    // The string "assignid" is always written, even when empty. The numeric "assignId" is only
    // added when there is text to parse, because Long.valueOf cannot parse an empty string.
    String assignid = taskDy.getString("assignid");
    formShowParameter.setCustomParam("assignid", assignid);
    if (!StringUtils.isEmpty(assignid)) {
      formShowParameter.setCustomParam("assignId", Long.valueOf(assignid));
    }
  }

  private void setErpNumberAndBindbillNumber() {

    Long billTypeId =
        TaskApproveFormHelper.getCustomParam(this.getView(), "billtypeid",
            Long.class);
    // The bill type record is read with only the id, external ERP and bound-bill fields. Its ERP
    // number later decides which flowchart viewer viewflowchart uses.
    DynamicObject billTypeDy =
        TaskbillRepository.getInstance()
            .queryTaskbillData(billTypeId, "id,externalerp.id,externalerp.number,bindbill.number");

    String erpNumber = billTypeDy.getString("externalerp.number");
    String bindbillNumber = billTypeDy.getString("bindbill.number");

    FormShowParameter formShowParameter = this.getView()
        .getFormShowParameter();

    formShowParameter.setCustomParam("erpNumber", erpNumber);
    formShowParameter.setCustomParam("bindbillNumber", bindbillNumber);
  }

  private void setEmbedViewVisible() {

    // The iframe container is only kept for embedded bills. Standard bills open as a separate
    // child form instead, in openStandardBillView.
    if (!TaskApproveFormHelper.isEmbedBill(this.getView())) {

      this.getView()
          .setVisible(Boolean.FALSE, "iframeap");
    }
  }

  private void setAuditButtonVisble() {

    String state =
        TaskApproveFormHelper.getCustomParam(getView(), "state");

    boolean isLock = TaskStateEnum.isOperLocked(state);

    // A state that TaskStateEnum reports as operation-locked disables the next-task button. The
    // remaining toolbar buttons are then handled one by one below.
    if (isLock) {

      this.getView()
          .setEnable(Boolean.FALSE, "nexttask");
    }

    this.setBtncirculation();

    this.setBtnFixdata();

    this.setBtnImage();
  }

  private void setBtnFixdata() {
    String from = TaskApproveFormHelper.getCustomParam(this.getView(), "from");
    String pooltype = TaskApproveFormHelper.getCustomParam(this.getView(), "pooltype");
    // The fix-data button stays visible only when both conditions hold. For example, from "admin"
    // with the PROCESSING pool keeps it, but from "admin" with the COMPLETE pool hides it.
    if (!"admin".equals(from) || !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
      this.getView().setVisible(false, new String[]{"fixdata"});
    }
  }

  private void setBtncirculation() {
    String assignid = TaskApproveFormHelper.getCustomParam(getView(), "assignid");
    // With no assignment, the circulation button is hidden before the numeric "assignId" is read.
    // That parameter only exists when "assignid" is non-empty.
    if (StringUtils.isEmpty(assignid)) {
      this.getView().setVisible(false, new String[]{"btncirculation"});
      return;
    }
    Long assignId = TaskApproveFormHelper.getCustomParam(getView(), "assignId", Long.class);
    boolean hisTask = TaskApproveFormHelper.isHisTask(this.getView());
    // Even with an assignment, the workflow service can report circulation as closed. For
    // historical tasks the hisTask flag is passed through to that check.
    boolean closeCirculate = WorkflowService.getInstance().isCloseCirculate(assignId, hisTask);
    if (closeCirculate) {
      this.getView().setVisible(false, new String[]{"btncirculation"});
    }
  }

  private void setBtnImage() {

    Long billTypeId =
        TaskApproveFormHelper.getCustomParam(this.getView(), "billtypeid",
            Long.class);
    // Whether the image toolbar item shows is decided per bill type by the image service.
    boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
    if (!displayImage) {

      this.getView()
          .setVisible(Boolean.FALSE, "bar_image");

    }
  }

  @Override
  public boolean openBillView() {

    // An embedded bill counts as opened, returning true without showing a form, because it uses
    // the iframe area left visible by setEmbedViewVisible.
    if (TaskApproveFormHelper.isEmbedBill(this.getView())) {

      LOGGER.info("open embedbill...");

      return true;
    }

    return this.openStandardBillView();
  }

  @Override
  public boolean openStandardBillView() {

    String state = TaskApproveFormHelper.getCustomParam(this.getView(), "state");

    // Subclasses supply the show parameter. A null result means there is nothing to open, and the
    // method returns false.
    FormShowParameter parameter = this.doOpenStandardBillView();

    if (parameter != null) {

      parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);

      boolean isLock = TaskStateEnum.isOperLocked(state);

      // A locked task forces the child form into view mode. A bill form additionally gets its bill
      // status set to VIEW, so both the generic and the bill-specific status agree.
      if (isLock) {
        parameter.setStatus(OperationStatus.VIEW);

        if (parameter instanceof BillShowParameter) {

          ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
        }
      }

      parameter.setHasRight(true);
      parameter.addCustPlugin(
          "kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
      // The child page id is stored so that viewflowchart can later pass it to the EAS flowchart
      // viewer.
      TaskApproveFormHelper.setShowBillcontainerPageId(this.getView(), parameter.getPageId());

      this.getView()
          .showForm(parameter);

      return true;
    }

    return false;
  }

  @Override
  public FormShowParameter doOpenStandardBillView() {

    // This returns null by default, so openStandardBillView opens nothing and returns false unless
    // a subclass provides a parameter.
    return null;
  }

  private void setAuditRecord() {
    TaskApproveFormHelper.setAuditRecord(getView());
    TaskApproveFormHelper.setPauseRecord(getView());
  }

  private void setArtiCheckPoint() {

    Long taskid = TaskApproveFormHelper.getCustomParam(getView(), "taskid", Long.class);
    Long billTypeId = TaskApproveFormHelper.getCustomParam(getView(), "billtypeid", Long.class);
    String pooltype = TaskApproveFormHelper.getCustomParam(getView(), "pooltype");
    Long tasktypeid = TaskApproveFormHelper.getCustomParam(getView(), "tasktypeid", Long.class);
    Long sourceTaskId = TaskApproveFormHelper.getCustomParam(getView(), "sourcetaskid", Long.class);
    Long billId = TaskApproveFormHelper.getCustomParam(getView(), "billid", Long.class);
    DynamicObjectCollection articheckpointrecords = ArtiCheckPointService.getInstance()
        .queryArticheckpointrecordByTaskid(taskid);

    // A task without its own check-point records falls back to the records of its source task, but
    // only when "sourcetaskid" is non-zero and the first query returned an empty, non-null
    // collection.
    if (sourceTaskId.longValue() != 0) {
      if (articheckpointrecords != null && articheckpointrecords.isEmpty()) {
        articheckpointrecords = ArtiCheckPointService.getInstance().queryArticheckpointrecordByTaskid(sourceTaskId);
      }
    }
    if (articheckpointrecords != null && articheckpointrecords.size() > 0) {
      Iterator<DynamicObject> iterator = articheckpointrecords.iterator();
      while (iterator.hasNext()) {
        DynamicObject artiCheckPointRecord = iterator.next();
        // Records that are null or have id 0 are dropped, because id "0" is reserved for the
        // select-all row written at row 0 below.
        if (artiCheckPointRecord == null || artiCheckPointRecord.getLong("articheckpointid") == 0) {
          iterator.remove();
        }
      }
    }
    if (articheckpointrecords == null || articheckpointrecords.size() == 0) {

      // With no usable records, a completed task hides the panel and marks that in the page cache.
      // Any other pool tries the bill type's configured check points for this single bill id
      // instead.
      if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
        this.getView()
            .setVisible(Boolean.FALSE, "checkpointpanelap");
        this.getPageCache()
            .put("hide-checkpointpanelap", "true");
        return;
      } else {
        Map<Long, DynamicObjectCollection> articheckpointrecordsMap = ArtiCheckPointService.getInstance()
            .getArtiCheckPointByBillTypeId(billTypeId, tasktypeid, new ArrayList<>(Collections.singletonList(billId)));
        articheckpointrecords = articheckpointrecordsMap.get(billId);
        // A bill with no entry in the returned map also hides the panel. An empty collection does
        // not hide it, and then yields a grid holding only the select-all row, which is checked.
        if (articheckpointrecords == null) {
          this.getView()
              .setVisible(Boolean.FALSE, "checkpointpanelap");
          this.getPageCache()
              .put("hide-checkpointpanelap", "true");
          return;
        }
      }
    }

    TableValueSetter valueSetter = new TableValueSetter();

    // row 0 is the "select all" entry, the check points follow from row 1
    for (int i = 0; i <= articheckpointrecords.size(); i++) {
      // The bound is inclusive because the grid has one extra row. For example, 3 records give
      // rows 0 to 3: row 0 is select-all with id "0", and row i shows record i - 1.
      if (i == 0) {
        setArticheckpointTableValue(valueSetter, "0", initArticheckpointAllselected(articheckpointrecords),
            ResManager
                .loadKDString("全选", "TaskApproveHrBaseFormPlugin_1", "ssc-hstc-formplugin"), i);

      } else {
        DynamicObject articheckpointDy = articheckpointrecords.get(i - 1);
        setArticheckpointTableValue(valueSetter, articheckpointDy.getString("articheckpointid"),
            articheckpointDy.getString("articheckpointselected"), articheckpointDy.getString("articheckpointname"), i);
      }
    }
    // Existing rows are deleted before the batch insert, so binding the data again replaces the
    // grid instead of appending to it.
    this.getModel()
        .deleteEntryData("entryentity");
    ((AbstractFormDataModel) this.getModel())
        .batchCreateNewEntryRow("entryentity", valueSetter);

  }

  private String initArticheckpointAllselected(DynamicObjectCollection articheckpointrecords) {
    // The select-all value is "1" only when no record is unselected. For example, 2 of 3 selected
    // gives nonselect = 1, which returns "0"; an empty collection returns "1".
    long nonselect = articheckpointrecords.stream()
        .filter(dy -> !dy.getBoolean("articheckpointselected"))
        .count();
    return nonselect > 0 ? "0" : "1";
  }

  private void setArticheckpointTableValue(TableValueSetter valueSetter, String articheckpointid,
      String checkboxfield, String articheckpointname, int row) {

    // All three columns are written at the same row index, which lines each check point up with
    // its checkbox and name.
    valueSetter.set("articheckpointid", articheckpointid, row);
    valueSetter.set("checkboxfield", checkboxfield, row);
    valueSetter.set("articheckpointname", articheckpointname, row);

  }

  @Override
  public void afterBindData(EventObject e) {

    super.afterBindData(e);
  }

  @Override
  public void click(EventObject evt) {

    super.click(evt);

    // If pre-validation fails, no button is handled.
    if (!TaskApproveFormHelper.preValidate(this.getView())) {

      return;
    }

    Control control = (Control) evt.getSource();
    String fieldKey = control.getKey();

    if ("nexttask".equals(fieldKey)) {

      TaskApproveFormHelper.getNextTask(this.getView());
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Only the first ChangeData of the change set is used.
    super.propertyChanged(e);
    String name = e.getProperty()
        .getName();
    ChangeData[] valueSet = e.getChangeSet();
    ChangeData changeData = valueSet[0];
    Object newValue = changeData.getNewValue();
    if ("checkboxfield".equals(name)) {
      // The flag records that the checkbox itself has already changed, so entryRowClick skips its
      // own toggle for that click and then clears the flag.
      this.getView()
          .getPageCache()
          .put("checkPass", "true");
      DynamicObject articheckpointDy = changeData.getDataEntity();
      String articheckpointid = articheckpointDy.getString("articheckpointid");
      // The row with id "0" is the select-all row, so its new value spreads to every row. Any
      // other row only causes the select-all state to be recomputed.
      if (StringUtils.equals("0", articheckpointid)) {
        this.changeAllArticheckpoint((Boolean) newValue);
      } else {
        this.changeOneArticheckpoint((Boolean) newValue);
      }
    }
  }

  private void changeAllArticheckpoint(Boolean chooseFlag) {

    IDataModel model = this.getModel();
    CardEntry cardEntry = this.getControl("entryentity");
    EntryData entryData = cardEntry.getEntryData();
    DynamicObject[] dataEntitys = entryData.getDataEntitys();
    // Every row is written, including the select-all row itself. Each write runs between beginInit
    // and endInit, and the grid view is then refreshed once after the loop.
    for (int i = 0; i < dataEntitys.length; i++) {
      model.beginInit();
      model.setValue("checkboxfield", chooseFlag, i);
      model.endInit();
    }
    this.getView()
        .updateView("entryentity");

  }

  private void changeOneArticheckpoint(Boolean chooseFlag) {
    IDataModel model = this.getModel();
    CardEntry cardEntry = this.getControl("entryentity");
    EntryData entryData = cardEntry.getEntryData();
    DynamicObject[] dataEntitys = entryData.getDataEntitys();
    // The select-all state is recomputed by the service from all current rows, not taken from the
    // argument.
    chooseFlag = ArtiCheckPointService.isArtiCheckPointSelected(dataEntitys);
    for (int i = 0; i < dataEntitys.length; i++) {
      DynamicObject dataEntity = dataEntitys[i];

      String articheckpointid = dataEntity.getString("articheckpointid");
      // Only the row with id "0" is updated, and the loop stops at the first match.
      if (StringUtils.equals("0", articheckpointid)) {
        model.beginInit();
        model.setValue("checkboxfield", chooseFlag, i);
        model.endInit();
        this.getView()
            .updateView("entryentity");

        break;
      }
    }

  }

  @Override
  public void entryRowClick(RowClickEvent arg) {
    Object source = arg.getSource();
    if (source instanceof CardEntry) {
      String key = ((CardEntry) arg.getSource()).getKey();
      if ("entryentity".equals(key)) {
        int row = arg.getRow();
        IPageCache pageCache = this.getView()
            .getPageCache();
        // When no checkbox change preceded this click, a click on the row toggles it. Clicking
        // select-all flips every row; clicking any other row flips that row and then recomputes
        // select-all.
        if (!"true".equals(pageCache.get("checkPass"))) {

          IDataModel model = this.getModel();
          Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);
          String articheckpointid = (String) model.getValue("articheckpointid", row);
          if (StringUtils.equals("0", articheckpointid)) {
            this.changeAllArticheckpoint(!checkboxfieldValue);
          } else {
            model.beginInit();
            model.setValue("checkboxfield", !checkboxfieldValue, row);
            model.endInit();
            this.changeOneArticheckpoint(!checkboxfieldValue);
          }
        }

        // The flag is removed in both branches, so the next row click is handled normally.
        pageCache.remove("checkPass");
      }

    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {

    super.itemClick(evt);

    if (!TaskApproveFormHelper.preValidate(this.getView())) {

      return;
    }

    String key = evt.getItemKey();

    // The close item is left to the framework, and nothing more is done here.
    if ("close".equals(key)) {

      return;

    } else if ("viewflowchart".equals(key)) {
      // The flowchart is shown only when checkRole passes for the "tk_mytask_viewflowchart" key.
      if (!this.checkRole("tk_mytask_viewflowchart")) {
        return;
      }
      this.viewflowchart();
    } else if ("btncirculation".equals(key)) {
      // 进入传阅页面
      TaskApproveFormHelper.showCirculationPage(this.getView(),
          new CloseCallBack(this, "showCirculationPage"));
    } else if ("circulatelog".equals(key)) {
      // 打开传阅记录页面
      TaskApproveFormHelper.showCirculateLog(this.getView());
    }
  }

  public boolean checkRole(String itemKey) {

    // Only item keys listed in TASK_PERMISSIN_MAP are checked, and any other key passes. A listed
    // key passes for a super user or for a holder of the mapped permission item on "task_task".
    if (TaskMappingConstant.TASK_PERMISSIN_MAP.containsKey(itemKey)) {
      long userId = RequestContext.get()
          .getCurrUserId();
      boolean superUser = SSCPermissionServiceHelper.isSuperUser();
      boolean hasPermByPermItemNum = SSCPermissionServiceHelper.hasPerm(userId, "40A+670S4LST",
          "task_task", TaskMappingConstant.TASK_PERMISSIN_MAP.get(itemKey));
      if ((!superUser && !hasPermByPermItemNum)) {
        // The error names the task entity's display name and the permission item's name, and the
        // item then returns false.
        String otherCaption = EntityMetadataCache.getDataEntityType("task_task")
            .getDisplayName().getLocaleValue();
        String permissionName = PermItemHelper.getPermItemNameById(TaskMappingConstant.TASK_PERMISSIN_MAP.get(itemKey));
        String msg = SSCPermissionServiceHelper.getNoPermTips(otherCaption, permissionName);
        getView().showErrorNotification(msg);
        return false;
      }
      LOGGER.info("HRTaskApproveDetailEdit.hasPermByPermItemNum");
    }
    return true;
  }
  private void viewflowchart() {

    // Embedded bills get no flowchart from this form; the call only logs and returns.
    if (TaskApproveFormHelper.isEmbedBill(this.getView())) {

      LOGGER.info("open embedbill...");

      return;
    }

    String subViewBilldataId =
        TaskApproveFormHelper.getCustomParam(this.getView(), "actrealbillid");
    String erpNumber =
        TaskApproveFormHelper.getCustomParam(this.getView(), "erpNumber");
    String subPageId =
        TaskApproveFormHelper.getShowBillcontainerPageId(this.getView());
    String pageId = this.getView().getPageId();

    // The ERP number is compared ignoring case. The EAS viewer also needs the child page id saved
    // in openStandardBillView, while the standard workflow viewer only needs this page and the
    // bill id.
    if (StringUtils.equalsIgnoreCase("eas", erpNumber)) {

      LOGGER.info("open eas viewflowchart...");

      EasWorkflowService.getInstance()
          .viewFlowchart(subPageId, subViewBilldataId, pageId);

    } else {

      LOGGER.info("open standard viewflowchart...");

      WorkflowService.getInstance()
          .viewFlowchart(pageId, subViewBilldataId);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    final String actionId = closedCallBackEvent.getActionId();
    if (StringUtils.equalsIgnoreCase("showCirculationPage",
        actionId)) {
      final Object returnData = closedCallBackEvent.getReturnData();
      // The return data fills the placeholder of the success message through String.format. When
      // the circulation page returns nothing, no message is shown.
      if (returnData != null) {
        this.getView()
            .showSuccessNotification(String.format(
                ResManager
                    .loadKDString("已成功传阅至%s名联系人。", "TaskApproveHrBaseFormPlugin_0", "ssc-hstc-formplugin"),
                returnData));
      }
    }
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    // This releases the mutex cache set in beforeBindData whenever the form is about to close.
    TaskApproveFormHelper.releaseMutexCache(getView());
  }

}
