// Stand-in for the host platform: read-only queries over the in-memory store. Rows come back flat,
// keyed by the select text ("a.b", or y for "x as y" and "x y"), references as their ids. A
// select of an entry's fields ("entryentity.f") gives one row per entry row that passes the
// filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * A select that names fields of an entry ("entry.field", "entry.subentry.*") gives one row per
     * entry row (an entry without rows gives one row of empty fields), and the filters apply to
     * each such row.
     */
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

    /**
     * The rows as a data set whose columns are the select texts (or their "as" names).
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = words(field);
            columns.add(words[words.length - 1]);
        }
        List<Object[]> rows = query(entityName, selectFields, filters, orderBys, top).stream()
                .map(row -> columns.stream().map(row::get).toArray()).collect(Collectors.toList());
        return new DataSet(columns, rows);
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                 String orderBys, int top) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(f -> words(f)[0])
                .collect(Collectors.toList());
        List<DynamicObject> result = DataStore.select(entityName, null, orderBys, -1).stream()
                .flatMap(row -> joined(row, fields).stream())
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row)))
                .map(row -> flat(row, selectFields)).collect(Collectors.toList());
        return new DynamicObjectCollection(top < 0 || result.size() <= top ? result : result.subList(0, top));
    }

    /**
     * The row once per row of the first entry that the fields name, the entry field holding that
     * one row.
     */
    private static List<DynamicObject> joined(DynamicObject row, List<String> fields) {
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0 && row.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                String entry = field.substring(0, dot);
                List<String> inner = fields.stream().filter(f -> f.startsWith(entry + "."))
                        .map(f -> f.substring(entry.length() + 1)).collect(Collectors.toList());
                DynamicObjectCollection entryRows = (DynamicObjectCollection) row.get(entry);
                List<DynamicObject> result = new ArrayList<>();
                for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.singletonList(new DynamicObject(entry)) : entryRows) {
                    for (DynamicObject one : joined(entryRow, inner)) {
                        DynamicObject copy = row.copy();
                        copy.set(entry, one);
                        result.add(copy);
                    }
                }
                return result;
            }
        }
        return Collections.singletonList(row);
    }

    /**
     * The words of one select text: the field, then its name after "as" (or after a space).
     */
    private static String[] words(String field) {
        return field.trim().split("\\s+(?:as\\s+|AS\\s+)?");
    }

    private static DynamicObject flat(DynamicObject row, String selectFields) {
        DynamicObject result = new DynamicObject(row.getDataEntityType().getName());
        for (String field : selectFields.split(",")) {
            String[] words = words(field);
            if (words[0].endsWith(".*") && row.get(words[0].substring(0, words[0].length() - 2)) instanceof DynamicObject) {
                String prefix = words[0].substring(0, words[0].length() - 2);
                DynamicObject sub = (DynamicObject) row.get(prefix);
                sub.getDynamicObjectType().getProperties().forEach(p -> result.set(prefix + "." + p.getName(),
                        sub.get(p.getName()) instanceof DynamicObject ? ((DynamicObject) sub.get(p.getName())).getPkValue() : sub.get(p.getName())));
                continue;
            }
            Object value = row.get(words[0]);
            result.set(words[words.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return result;
    }
}
