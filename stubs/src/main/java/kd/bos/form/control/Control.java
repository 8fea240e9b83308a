// Stand-in for the host platform: a control of a page, found by its key (control types come from
// forms.properties, "<form id>.controls" or "control.<key>=<class>"); a control keeps what the page
// shows of it. A click reaches the page's plug-ins (FormView.click).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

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
}
