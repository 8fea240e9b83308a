// Stand-in for the host platform: writes a data row as JSON (its values; referenced and entry rows
// nested).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class DcJsonSerializer {

    /**
     * The stand-in writes every field a row holds, so the binder is not kept.
     */
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    /**
     * The stand-in's texts have one language, so both settings write the same.
     */
    public void setIsLocaleValueFull(boolean localeValueFull) {
    }

    public String serializeToString(Object dataEntity, Object baseEntity) {
        return JSON.toJSONString(plain(dataEntity));
    }

    /**
     * Stand-in only: the value as JSON carries it, data rows as maps of their values and row
     * lists as lists.
     */
    public static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(plain(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            row.getDynamicObjectType().getProperties().forEach(p -> map.put(p.getName(), plain(row.get(p.getName()))));
            return map;
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }
}
