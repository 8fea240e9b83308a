// Stand-in for the host platform: an open page. It creates the plug-ins that forms.properties
// names for the form id, runs the open sequence, and records what a person would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.Registry;

public class FormView implements IFormView {

    private static final Properties FORMS = Registry.load("forms.properties");

    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormDataModel model;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(parameter.getFormId(), plugins);
    }

    /**
     * Opens a page as the host does: creates its plug-ins and runs the open sequence.
     */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.start(parameter.getFormId());
        return view;
    }

    /**
     * Creates the plug-ins registered under the key and runs the open sequence.
     */
    protected void start(String registryKey) {
        for (String className : FORMS.getProperty(registryKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                plugins.add(create(className.trim()));
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            plugin.initialize();
        }
        plugins.forEach(plugin -> plugin.registerListener(e));
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    /**
     * Stand-in only: a person clicks a toolbar item.
     */
    public void clickItem(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        plugins.forEach(plugin -> plugin.itemClick(e));
    }

    private static AbstractFormPlugin create(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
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
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * The stand-in shows the model's values as they are, so there is nothing to refresh.
     */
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
     * Records the operation; the stand-in runs no operation of its own yet.
     */
    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
    }

    /**
     * Stand-in only: the notifications shown, as "tip: text", "success: text" or "error: text".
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
     * Stand-in only: whether the control is shown (controls are shown until hidden).
     */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }
}
