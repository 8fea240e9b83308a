// Stand-in for the host platform: an open page. It creates the plug-ins that forms.properties
// names for the form id, runs the open sequence, fires the events a person causes (the public
// methods marked "stand-in only") and records what a person would see.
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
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
    // synchronized: the host's page cache is also written by the page's worker threads
    private final Map<String, String> pageCache = Collections.synchronizedMap(new HashMap<>());
    private final List<String> notifications = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<Object> clientActions = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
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
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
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
     * Stand-in only: a person clicks a button or another control; the plug-ins that listen to it
     * get the click.
     */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
        }
        EventObject e = new EventObject(control);
        plugins.stream().filter(plugin -> plugin.listensToClick(key)).forEach(plugin -> plugin.click(e));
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
        };
    }

    /**
     * The stand-in page has the controls whose class forms.properties names under
     * "control.<key>", one instance per key; a list has its grid.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        String className = FORMS.getProperty("control." + key);
        if (className == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, k -> {
            try {
                Control control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
                control.setKey(k);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + className, e);
            }
        });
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

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(properties);
    }

    /**
     * Stand-in only: the design properties changed on the control, empty when none.
     */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, Collections.emptyMap());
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
        }
    }

    /**
     * Stand-in only: the notifications shown, as "tip: text", "success: text", "error: text", or
     * "cancel: text" for a child page that refused to open.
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
