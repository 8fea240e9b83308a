// Stand-in for the host platform: an open page. It creates the plug-ins that forms.properties
// names for the form id, runs the open sequence, fires the events a person causes (the public
// methods marked "stand-in only") and records what a person would see. Its controls are the ones
// that forms.properties lists under "<form id>.controls" as key:Type (a Tab may add "=current tab");
// closing a page with a close callback calls back its parent's plug-in.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Registry;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    protected static final Properties FORMS = Registry.load("forms.properties");
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormDataModel model;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<Object> clientActions = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(parameter.getFormId(), plugins);
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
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
     * The control of that key from the form's control list, or null; a list has its grid.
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
        for (String spec : FORMS.getProperty(parameter.getFormId() + ".controls", "").split(",")) {
            String[] parts = spec.trim().split("[:=]");
            if (parts[0].equals(key) && parts.length > 1) {
                Control control = newControl(parts[1]);
                control.setKey(key);
                control.setView(this);
                if (control instanceof Tab && parts.length > 2) {
                    ((Tab) control).setCurrentTab(parts[2]);
                }
                return control;
            }
        }
        return null;
    }

    private static Control newControl(String type) {
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.chart.",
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

    /**
     * Stand-in only: a person clicks the control with that key.
     */
    public void click(String key) {
        ((Control) getControl(key)).click();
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
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * The stand-in shows the model's values as they are, so there is nothing to refresh.
     */
    @Override
    public void updateView() {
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
     * Runs the page's own part of an operation ("close", "refresh"), then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        operations.add(operationKey);
        if ("close".equals(operationKey)) {
            close();
        } else if ("refresh".equals(operationKey)) {
            refresh();
        }
        OperationResult result = new OperationResult();
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(operationKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(e));
        return result;
    }

    protected void refresh() {
    }

    @Override
    public void close() {
        if (!closed) {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            plugins.forEach(plugin -> plugin.beforeClosed(e));
            closed = true;
            FormView parent = page(parameter.getParentPageId());
            if (parameter.getCloseCallBack() != null && parent != null) {
                parent.closedCallBack(new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(),
                        returnData), parameter.getCloseCallBack().getPlugin());
            }
        }
    }

    /**
     * Calls back the plug-in (an instance of this page, or the one of that class name).
     */
    private void closedCallBack(ClosedCallBackEvent e, Object target) {
        plugins.stream().filter(plugin -> plugin == target || plugin.getClass().getName().equals(target))
                .forEach(plugin -> plugin.closedCallBack(e));
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void showMessage(String text) {
        notifications.add("message: " + text);
    }

    @Override
    public void showTipNotification(String text, Integer milliseconds) {
        showTipNotification(text);
    }

    @Override
    public void showSuccessNotification(String text, Integer milliseconds) {
        showSuccessNotification(text);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options) {
        notifications.add("confirm: " + text);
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
     * Stand-in only: whether the control is shown (controls are shown until hidden).
     */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }
}
