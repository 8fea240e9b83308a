// Stand-in for the host platform: a reference (basedata) field with its F7 list. A person opens
// the F7 (the rows it lists are the referenced entity's rows under the listeners' filters) and
// picks rows, which sets the field and fires afterF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /**
     * Stand-in only: a person opens the F7; the rows it lists.
     */
    public List<DynamicObject> openF7() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, () -> getKey());
        beforeListeners.forEach(listener -> listener.beforeF7Select(e));
        return DataStore.select(FormDataModel.refEntity(getView().getEntityId(), getKey()), e.getCustomQFilters().toArray(new QFilter[0]), null, -1);
    }

    /**
     * Stand-in only: a person picks these rows in the F7.
     */
    public void select(Object... pkIds) {
        getView().getModel().setValue(getKey(), this instanceof MulBasedataEdit ? pkIds : pkIds[0]);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            rows.add(new ListSelectedRow(pkId));
        }
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, rows);
        afterListeners.forEach(listener -> listener.afterF7Select(e));
    }
}
