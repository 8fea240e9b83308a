// Stand-in for the host platform: read-only queries over the in-memory store. Rows come back flat,
// keyed by the select text ("a.b", or y for "x as y"), references as their ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return DataStore.select(entityName, filters, orderBys, top).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(DataStore.select(entityName, filters, null, -1).stream()
                .map(row -> flat(row, selectFields)).collect(Collectors.toList()));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters, null, 1);
        return rows.isEmpty() ? null : flat(rows.get(0), selectFields);
    }

    /**
     * The rows as a data set whose columns are the select texts (or their "as" names).
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+as\\s+|\\s+AS\\s+");
            columns.add(words[words.length - 1]);
        }
        List<Object[]> rows = DataStore.select(entityName, filters, orderBys, -1).stream()
                .map(row -> flat(row, selectFields)).map(row -> columns.stream().map(row::get).toArray())
                .collect(Collectors.toList());
        return new DataSet(columns, rows);
    }

    private static DynamicObject flat(DynamicObject row, String selectFields) {
        DynamicObject result = new DynamicObject(row.getDataEntityType().getName());
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+as\\s+|\\s+AS\\s+");
            Object value = row.get(words[0]);
            result.set(words[words.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return result;
    }
}
