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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.Registry;

public class FormView implements IFormView {

    private static final Properties FORMS = Registry.load("forms.properties");

    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormDataModel model;
    private final Map<String, Boolean> visible = new HashMap<>();

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(parameter.getFormId(), plugins);
    }

    /**
     * Opens a page as the host does: creates its plug-ins and runs the open sequence.
     */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        for (String className : FORMS.getProperty(parameter.getFormId(), "").split(",")) {
            if (!className.trim().isEmpty()) {
                view.plugins.add(create(className.trim()));
            }
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.setView(view);
            plugin.initialize();
        }
        view.plugins.forEach(plugin -> plugin.registerListener(e));
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            view.plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        }
        view.plugins.forEach(plugin -> plugin.beforeBindData(e));
        view.plugins.forEach(plugin -> plugin.afterBindData(e));
        return view;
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

    /**
     * Stand-in only: whether the control is shown (controls are shown until hidden).
     */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }
}
