// Stand-in for the host platform: a page's data model over one data row of the form's entity.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {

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
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(value)});
            listeners.forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
