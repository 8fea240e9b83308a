// Stand-in for the host platform: a control of a page, made from the form's control list in
// forms.properties ("<form id>.controls"); a person's click reaches its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * Stand-in only: a person clicks the control.
     */
    public void click() {
        EventObject e = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(listener -> listener.click(e));
    }
}
