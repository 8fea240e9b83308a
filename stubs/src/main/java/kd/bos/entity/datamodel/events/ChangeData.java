// Stand-in for the host platform: one changed value of a field change.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final Object newValue;
    private final Object oldValue;
    private final DynamicObject dataEntity;

    public ChangeData(Object newValue, Object oldValue, DynamicObject dataEntity) {
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.dataEntity = dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * The row whose field changed (the entry row for an entry field).
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
