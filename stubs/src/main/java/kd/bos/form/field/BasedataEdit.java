// Stand-in for the host platform: a basedata field's editor; opening its F7 asks the listeners for
// the filters the F7 lists under.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * Stand-in only: a person opens the F7; the filters it lists under.
     */
    public List<QFilter> openF7() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getKey());
        listeners.forEach(listener -> listener.beforeF7Select(e));
        return e.getCustomQFilters();
    }
}
