// Stand-in for the host platform: a control of a page, found by its key (control types come from
// forms.properties, "control.<key>=<class>"); a control keeps what the page shows of it.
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
