// Stand-in for the host platform: read-only queries over the in-memory store. Rows come back flat,
// keyed by the select text ("a.b", or y for "x as y" and "x y"), references as their ids. A
// select of an entry's fields ("entryentity.f") gives one row per entry row that passes the
// filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        List<DynamicObject> rows = query(entityName, selectFields, filters, orderBys, top);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.stream().map(row -> (Row) new Row() {
                    @Override
                    public Object get(String field) {
                        return row.get(field);
                    }

                    @Override
                    public Long getLong(String field) {
                        return row.getLong(field);
                    }

                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }
                }).iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                 String orderBys, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityName, filters, orderBys, -1)) {
            String entry = Arrays.stream(selectFields.split(",")).filter(f -> f.contains("."))
                    .map(f -> f.trim().split("\\.")[0])
                    .filter(f -> row.get(f) instanceof DynamicObjectCollection).findFirst().orElse(null);
            if (entry == null) {
                result.add(flat(row, selectFields));
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                DynamicObject one = row.copy();
                one.set(entry, new DynamicObjectCollection(Arrays.asList(entryRow)));
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(one))) {
                    result.add(flat(one, selectFields));
                }
            }
        }
        return new DynamicObjectCollection(top < 0 || result.size() <= top ? result : result.subList(0, top));
    }

    private static DynamicObject flat(DynamicObject row, String selectFields) {
        DynamicObject result = new DynamicObject(row.getDataEntityType().getName());
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+(?:as\\s+|AS\\s+)?");
            Object value = row.get(words[0]);
            int dot = words[0].indexOf('.');
            if (dot > 0 && row.get(words[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                value = row.getDynamicObjectCollection(words[0].substring(0, dot)).get(0).get(words[0].substring(dot + 1));
            }
            result.set(words[words.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return result;
    }
}
