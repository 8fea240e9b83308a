// Stand-in for the host platform: one changed value of a field change.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(Object newValue) {
        this(newValue, null);
    }

    public ChangeData(Object newValue, DynamicObject dataEntity) {
        this.newValue = newValue;
        this.dataEntity = dataEntity;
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
