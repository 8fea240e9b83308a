// Stand-in for the host platform: a page's data model over one data row of the form's entity. A
// basedata field ("<form id>.basedata.<field>=<entity>" in forms.properties) set with an id holds
// the referenced row (an id-only row when the store has none); an entry holds a row collection.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel extends AbstractFormDataModel {

    private final DynamicObject dataEntity;
    private final List<AbstractFormPlugin> listeners;
    private int initLevel;

    public FormDataModel(String entityNumber, List<AbstractFormPlugin> listeners) {
        this.dataEntity = new DynamicObject(entityNumber);
        this.listeners = listeners;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object newValue) {
        Object oldValue = dataEntity.get(name);
        String ref = FormView.FORMS.getProperty(dataEntity.getDataEntityType().getName() + ".basedata." + name);
        Object value = ref != null && !(newValue instanceof DynamicObject) ? basedata(ref, newValue) : newValue;
        dataEntity.set(name, value);
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(value, oldValue)});
            listeners.forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    private static DynamicObject basedata(String entity, Object id) {
        if (id == null || "".equals(id) || "0".equals(String.valueOf(id))) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        if (row == null) {
            row = new DynamicObject(entity);
            row.set("id", id);
        }
        return row;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.set(entryKey, new DynamicObjectCollection(new ArrayList<>()));
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (Map<String, Object> values : valueSetter.getRows()) {
            DynamicObject row = new DynamicObject(entryKey);
            values.forEach(row::set);
            rows.add(row);
        }
    }
}
