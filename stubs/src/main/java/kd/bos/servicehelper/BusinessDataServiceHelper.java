// Stand-in for the host platform: loads whole data rows (references as rows) from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    /**
     * Rows with id and the selected fields ("a.b" loads the reference a).
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = DataStore.select(entityName, filters, orderBy, top);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DynamicObject(entityName);
            result[i].set("id", rows.get(i).getPkValue());
            for (String property : selectProperties.split(",")) {
                String field = property.trim().split("\\.")[0];
                result[i].set(field, rows.get(i).get(field));
            }
        }
        return result;
    }

    /**
     * The first row under the filters with id and the selected fields, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = DataStore.select(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The row with that id (all its fields), or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
