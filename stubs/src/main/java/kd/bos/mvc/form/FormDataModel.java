// Stand-in for the host platform: a page's data model over one data row of the form's entity.
// Field metadata comes from forms.properties: "field.<field>.items" (a combo, "" until chosen),
// ".ref" (a reference to rows of an entity; "<field>_id" gives its id, 0 when empty), ".mulref"
// (several references, as rows holding fbasedataid), ".type=boolean", ".default"; a form's own
// basedata field is "<form id>.basedata.<field>=<entity>". A reference set with an id holds the
// referenced row (an id-only row when the store has none). Entry rows are the rows of an entry
// field (a list of rows), found by the field they hold.
// A change a person makes (outside beginInit/endInit) marks the data changed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel extends AbstractFormDataModel implements IDataModel {

    private static final Properties FORMS = FormView.FORMS;

    private final String formId;
    private DynamicObject dataEntity;
    private final List<AbstractFormPlugin> listeners;
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(String entityNumber, List<AbstractFormPlugin> listeners) {
        this.formId = entityNumber;
        this.dataEntity = new DynamicObject(entityNumber);
        this.listeners = listeners;
        FORMS.stringPropertyNames().stream().filter(k -> k.startsWith("field.") && k.endsWith(".default"))
                .forEach(k -> dataEntity.set(k.substring(6, k.length() - 8), FORMS.getProperty(k)));
    }

    /**
     * Stand-in only: the entity a reference field of the form refers to.
     */
    public static String refEntity(String formId, String name) {
        return FORMS.getProperty(formId + ".basedata." + name, FORMS.getProperty("field." + name + ".ref",
                FORMS.getProperty("field." + name + ".mulref")));
    }

    /**
     * Stand-in only: the page shows the stored row with that primary key (a bill page).
     */
    public void load(Object pkId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pkId, dataEntity.getDataEntityType().getName());
        if (row != null) {
            dataEntity = row;
        }
    }

    @Override
    public Object getValue(String name) {
        String field = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        if (!field.equals(name) && FORMS.containsKey("field." + field + ".ref")) {
            Object ref = dataEntity.get(field);
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        Object value = dataEntity.get(name);
        if (value == null && FORMS.containsKey("field." + name + ".mulref")) {
            return dataEntity.getDynamicObjectCollection(name);
        }
        return value == null && FORMS.containsKey("field." + name + ".items") ? "" : value;
    }

    @Override
    public void setValue(String name, Object value) {
        Object oldValue = dataEntity.get(name);
        value = convert(name, value);
        dataEntity.set(name, value);
        fire(name, value, oldValue, dataEntity);
        dataChanged = dataChanged || initLevel == 0;
    }

    private void fire(String name, Object value, Object oldValue, DynamicObject row) {
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name,
                    new ChangeData[]{new ChangeData(value, oldValue, row)});
            listeners.forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    /**
     * A reference field takes a row or its id; several references take ids; a boolean field
     * takes true, false, "1", "0", "true" or "false".
     */
    private Object convert(String name, Object value) {
        String ref = FORMS.getProperty(formId + ".basedata." + name, FORMS.getProperty("field." + name + ".ref"));
        if (ref != null && !(value instanceof DynamicObject)) {
            return basedata(ref, value);
        }
        String mulRef = FORMS.getProperty("field." + name + ".mulref");
        if (mulRef != null && !(value instanceof DynamicObjectCollection)) {
            Collection<?> ids = value == null ? new ArrayList<>()
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return new DynamicObjectCollection(ids.stream().map(id -> {
                DynamicObject row = new DynamicObject(name);
                row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, mulRef));
                return row;
            }).collect(Collectors.toList()));
        }
        if ("boolean".equals(FORMS.getProperty("field." + name + ".type")) && value != null) {
            return "1".equals(String.valueOf(value)) || Boolean.parseBoolean(String.valueOf(value));
        }
        return value;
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
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return entryRow(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = entryRow(name, rowIndex);
        Object oldValue = row.get(name);
        value = convert(name, value);
        row.set(name, value);
        fire(name, value, oldValue, row);
        dataChanged = dataChanged || initLevel == 0;
    }

    private DynamicObject entryRow(String name, int rowIndex) {
        for (String field : dataEntity.getDynamicObjectType().getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.toList())) {
            Object entry = dataEntity.get(field);
            if (entry instanceof DynamicObjectCollection && ((DynamicObjectCollection) entry).size() > rowIndex
                    && ((DynamicObjectCollection) entry).get(rowIndex).getDynamicObjectType().getProperties()
                    .stream().anyMatch(p -> p.getName().equals(name))) {
                return ((DynamicObjectCollection) entry).get(rowIndex);
            }
        }
        throw new IndexOutOfBoundsException("no entry row " + rowIndex + " with field " + name);
    }

    /**
     * In this stub a multi-reference field, or a reference field named only under "<form
     * id>.basedata.", comes back as a plain property that carries just its name. The host instead
     * returns the field's own property type from the form's metadata.
     */
    @Override
    public IDataEntityProperty getProperty(String name) {
        if (FORMS.containsKey("field." + name + ".ref")) {
            return new BasedataProp(name);
        }
        String items = FORMS.getProperty("field." + name + ".items");
        if (items == null) {
            return () -> name;
        }
        return new ComboProp(name, Arrays.stream(items.split(",")).map(ValueMapItem::new).collect(Collectors.toList()));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        for (Map<String, Object> values : valueSetter.getRows()) {
            DynamicObject row = new DynamicObject(entryName);
            values.forEach((field, value) -> row.set(field, convert(field, value)));
            getEntryEntity(entryName).add(row);
        }
    }
}
