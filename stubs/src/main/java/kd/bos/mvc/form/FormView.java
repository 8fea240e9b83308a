// Stand-in for the host platform: an open page. It creates the plug-ins that forms.properties
// names for the form id, runs the open sequence, fires the events a person causes (the public
// methods marked "stand-in only") and records what a person would see. Its controls are the ones
// that forms.properties lists under "<form id>.controls" as key:Type (a Tab may add "=current tab"),
// else the types it names for any form ("control.<key>=<class>"); custom params holding data rows
// reach the opened page as maps, as after the host's JSON hand-over; closing a page with a close
// callback calls back its parent's plug-in.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.Registry;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    protected static final Properties FORMS = Registry.load("forms.properties");
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormDataModel model;
    private final Map<String, Boolean> visible = new HashMap<>();
    // synchronized: the host's page cache is also written by the page's worker threads
    private final Map<String, String> pageCache = Collections.synchronizedMap(new HashMap<>());
    private final List<String> notifications = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<Object> clientActions = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Runnable> closedWhileClosing = new ArrayList<>();
    private Object returnData;
    private ConfirmCallBackListener confirmListener;
    private final List<String> downloads = new ArrayList<>();
    private boolean closing;
    private boolean closed;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(parameter.getFormId(), plugins);
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.getCustomParams().replaceAll((k, v) -> DcJsonSerializer.plain(v));
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            model.load(((BillShowParameter) parameter).getPkId());
        }
    }

    /**
     * Opens a page as the host does; null when a plug-in cancels the open.
     */
    public static FormView open(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return ListView.open((ListShowParameter) parameter);
        }
        FormView view = new FormView(parameter);
        return view.start(parameter.getFormId()) ? view : null;
    }

    /**
     * Creates the plug-ins registered under the key and runs the open sequence; false when
     * preOpenForm is cancelled, with its message shown on the opener.
     */
    protected boolean start(String registryKey) {
        for (String className : FORMS.getProperty(registryKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                plugins.add(create(className.trim()));
            }
        }
        parameter.getCustPlugins().forEach(className -> plugins.add(create(className)));
        plugins.forEach(plugin -> plugin.setView(this));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                FormView opener = PAGES.get(String.valueOf(parameter.getParentPageId()));
                if (opener != null) {
                    opener.notifications.add("cancel: " + preOpen.getCancelMessage());
                }
                return false;
            }
        }
        PAGES.put(parameter.getPageId(), this);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            // The host creates new data in init mode: values set then fire no change event.
            model.beginInit();
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
            model.endInit();
        }
        beforeBind();
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
        return true;
    }

    /**
     * What a kind of page does before its data binds (a list loads its rows).
     */
    protected void beforeBind() {
    }

    private static AbstractFormPlugin create(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    /**
     * Stand-in only: a person clicks a toolbar item.
     */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        plugins.forEach(plugin -> plugin.itemClick(e));
    }

    /**
     * Stand-in only: a person clicks a button, label or field button.
     */
    public void click(String key) {
        Control source = getControl(key);
        if (source == null) {
            source = new Control();
            source.setKey(key);
            source.setView(this);
        }
        EventObject e = new EventObject(source);
        plugins.forEach(plugin -> plugin.click(e));
    }

    /**
     * Stand-in only: the browser answers a client callback.
     */
    public void clientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        plugins.forEach(plugin -> plugin.clientCallBack(e));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * The control of that key: from the form's control list, else of the type forms.properties
     * names for the key ("control.<key>"); null for a key with neither. A list also has its grid.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    private Control createControl(String key) {
        String type = FORMS.getProperty("control." + key);
        String currentTab = null;
        for (String spec : FORMS.getProperty(parameter.getFormId() + ".controls", "").split(",")) {
            String[] parts = spec.trim().split("[:=]");
            if (parts[0].equals(key) && parts.length > 1) {
                type = parts[1];
                currentTab = parts.length > 2 ? parts[2] : null;
                break;
            }
        }
        if (type == null) {
            return null;
        }
        Control control = newControl(type);
        control.setKey(key);
        control.setView(this);
        if (control instanceof Tab && currentTab != null) {
            ((Tab) control).setCurrentTab(currentTab);
        }
        return control;
    }

    /**
     * A control of the type: a class name, or a simple name in one of the control packages.
     */
    private static Control newControl(String type) {
        for (String pkg : new String[]{"", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.chart.",
                "kd.bos.form.cardentry.", "kd.bos.form.field."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // not in this package: the next one is tried
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    public IClientViewProxy getClientProxy() {
        return getService(IClientViewProxy.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String actionName, Object param) {
                    clientActions.add(actionName + ": " + param);
                }

                @Override
                public List<Object> getActionResult() {
                    return clientActions;
                }
            };
        }
        return null;
    }

    /**
     * Stand-in only: the open page with that id, or null.
     */
    public static FormView page(String pageId) {
        FormView view = pageId == null ? null : PAGES.get(pageId);
        return view == null || view.closed ? null : view;
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    /**
     * The stand-in hands out the page itself.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(parameter.getParentPageId());
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        FormView view = open(child);
        if (view != null) {
            shownForms.add(view);
        }
    }

    /**
     * The stand-in applies the other page's changes at once, so there is nothing to send.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void showMessage(String text) {
        notifications.add("message: " + text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        notifications.add("message: " + text + " " + detail);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options) {
        notifications.add("confirm: " + text);
    }

    /**
     * Shows the confirm ("confirm: text"); the person's answer goes to the listener's plug-in.
     */
    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notifications.add("confirm: " + text);
        confirmListener = listener;
    }

    /**
     * Stand-in only: a person answers the confirm last shown; the plug-in of its listener (by
     * instance or by class name) gets confirmCallBack.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
            plugins.stream().filter(plugin -> listener.getPlugin() == null || plugin == listener.getPlugin()
                    || plugin.getClass().getName().equals(listener.getPlugin()))
                    .forEach(plugin -> plugin.confirmCallBack(e));
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /**
     * Stand-in only: the urls the page let the browser download.
     */
    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        String text = result.getMessage() != null ? result.getMessage() : String.join("; ", result.getAllErrorInfo());
        notifications.add((result.isSuccess() ? "success: " : "error: ") + text);
    }

    /**
     * The app the page was opened with, else the app of its form's metadata.
     */
    @Override
    public String getServiceAppId(String pageId) {
        FormView page = page(pageId);
        if (page == null || page.parameter.getAppId() != null) {
            return page == null ? null : page.parameter.getAppId();
        }
        String metaId = MetadataDao.getIdByNumber(page.getEntityId(), MetaCategory.Form);
        return metaId == null ? null : ((FormMetadata) MetadataDao.readRuntimeMeta(metaId, MetaCategory.Form)).getBizappId();
    }

    /**
     * The stand-in keeps the show parameter itself, so there is nothing to cache.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Binds the page's data again: beforeBindData and afterBindData run once more.
     */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String text) {
        notifications.add("tip: " + text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notifications.add("success: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add("error: " + text);
    }

    /**
     * Runs the page's own part of an operation ("close", "refresh", a bill page's "save"; any other
     * operation of a bill page runs on its stored row, which must exist), then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        operations.add(operationKey);
        OperationResult result = new OperationResult();
        if ("close".equals(operationKey)) {
            close();
        } else if ("refresh".equals(operationKey)) {
            refresh();
        } else if ("save".equals(operationKey) && parameter instanceof BillShowParameter) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            result = OperationServiceHelper.executeOperate(operationKey, parameter.getFormId(),
                    new Object[]{((BillShowParameter) parameter).getPkId()}, option);
        }
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(operationKey);
        plugins.forEach(plugin -> plugin.afterDoOperation(e));
        return result;
    }

    /**
     * A form page refreshes by binding its data again; a list loads its rows again.
     */
    protected void refresh() {
        updateView();
    }

    /**
     * Closes the page unless a plug-in cancels it in beforeClosed; then the opener's plug-in named
     * by the close callback (by instance or by class name) gets closedCallBack with the data
     * returned, unless the opener is closing too. A child that closes while its opener is about to
     * close reports back once the opener's close is cancelled, as the browser's next request would.
     */
    @Override
    public void close() {
        if (!closed && !closing) {
            closing = true;
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            plugins.forEach(plugin -> plugin.beforeClosed(e));
            if (e.isCancel()) {
                closing = false;
                List<Runnable> later = new ArrayList<>(closedWhileClosing);
                closedWhileClosing.clear();
                later.forEach(Runnable::run);
                return;
            }
            closed = true;
            FormView parent = page(parameter.getParentPageId());
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null && parent != null) {
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
                Runnable deliver = () -> parent.plugins.stream().filter(plugin -> plugin == callBack.getPlugin()
                        || plugin.getClass().getName().equals(callBack.getPlugin()))
                        .forEach(plugin -> plugin.closedCallBack(closedEvent));
                if (parent.closing) {
                    parent.closedWhileClosing.add(deliver);
                } else {
                    deliver.run();
                }
            }
        }
    }

    @Override
    public void showTipNotification(String text, Integer milliseconds) {
        showTipNotification(text);
    }

    @Override
    public void showSuccessNotification(String text, Integer milliseconds) {
        showSuccessNotification(text);
    }

    /**
     * Stand-in only: the notifications shown, as "tip: text", "success: text", "error: text",
     * "message: text", "confirm: text", or "cancel: text" for a child page that refused to open.
     */
    public List<String> getNotifications() {
        return notifications;
    }

    /**
     * Stand-in only: the operations invoked on this page.
     */
    public List<String> getInvokedOperations() {
        return operations;
    }

    /**
     * Stand-in only: the client callbacks this page asked for.
     */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    /**
     * Stand-in only: the actions sent to the browser.
     */
    public List<Object> getClientActions() {
        return clientActions;
    }

    /**
     * Stand-in only: the pages this page opened.
     */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /**
     * Stand-in only: whether the page is closed.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Stand-in only: whether the control (or "<field>#<row>" of an entry row, -1 for all rows) is
     * enabled (controls are enabled until disabled).
     */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    /**
     * Stand-in only: the metadata changes made to a control ("text" of a button).
     */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    /**
     * Stand-in only: whether the control is shown (controls are shown until hidden).
     */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }
}
