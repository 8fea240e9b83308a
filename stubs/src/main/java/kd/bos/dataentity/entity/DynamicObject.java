// Stand-in for the host platform: a data row, the entity number plus an ordered map of values.
// A reference field holds the referenced DynamicObject; get("a.b") follows references.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * The type of this row; its properties are the fields the row holds.
     */
    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(values.keySet());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        // A reference may also be held as the referenced row's id alone; "a.id" then gives it.
        if (dot > 0 && "id".equals(name.substring(dot + 1)) && !(values.get(name.substring(0, dot)) instanceof DynamicObjectCollection)) {
            return values.get(name.substring(0, dot));
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = plain(get(name));
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(String.valueOf(value)) || Boolean.parseBoolean(String.valueOf(value)));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new ArrayList<>());
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Stand-in only: a deep copy, so that the store hands out rows whose changes count only once saved.
     */
    private static Object copyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new ArrayList<>());
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return value;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityNumber);
        values.forEach((k, v) -> copy.values.put(k, copyOf(v)));
        return copy;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(String.valueOf(value));
    }
}
