// Stand-in for the host platform's database: one in-memory store per JVM, entity number -> rows by id;
// an entity's table starts with the rows that the product ships (data.properties).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Registry;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    // New ids have the platform's 19 digits, so an id read back from JSON stays a long.
    private static final AtomicLong IDS = new AtomicLong(1900000000000000000L);
    private static final Properties SHIPPED = Registry.load("data.properties");

    private DataStore() {
    }

    /**
     * Saves the rows' values over the stored rows with the same id (a row loaded with some fields
     * changes only those); a row without an id gets a new long id, set on the given row too.
     */
    public static synchronized void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            if (id == null || Long.valueOf(0L).equals(id)) {
                row.set("id", IDS.incrementAndGet());
            }
            DynamicObject stored = table(row.getDataEntityType().getName())
                    .computeIfAbsent(row.getPkValue(), k -> new DynamicObject(row.getDataEntityType().getName()));
            DynamicObject copy = row.copy();
            copy.getDynamicObjectType().getProperties().forEach(p -> stored.set(p.getName(), copy.get(p.getName())));
        }
    }

    /**
     * Copies of the rows of an entity that pass all filters, in the order given ("a.b asc, c desc";
     * by id when empty), at most top rows (all when top is negative).
     */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = table(entity).values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row)))
                .map(DynamicObject::copy).collect(Collectors.toCollection(ArrayList::new));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return top < 0 || rows.size() <= top ? rows : new ArrayList<>(rows.subList(0, top));
    }

    public static synchronized void delete(String entity, Object[] ids) {
        Map<Object, DynamicObject> table = table(entity);
        for (Object id : ids) {
            table.remove(id);
        }
    }

    /**
     * Empties the store, so that each test starts from the shipped rows alone.
     */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, DataStore::shipped);
    }

    /**
     * A new table holding the rows shipped for the entity ("<entity>.<id>.<field>=value").
     */
    private static Map<Object, DynamicObject> shipped(String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (String key : SHIPPED.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[0].equals(entity)) {
                rows.computeIfAbsent(Long.valueOf(parts[1]), id -> {
                    DynamicObject row = new DynamicObject(entity);
                    row.set("id", id);
                    return row;
                }).set(parts[2], SHIPPED.getProperty(key));
            }
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }
}
