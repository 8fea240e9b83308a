// Stand-in for the host platform: one changed value of a field change.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object newValue;
    private Object oldValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public ChangeData(Object newValue, Object oldValue) {
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
