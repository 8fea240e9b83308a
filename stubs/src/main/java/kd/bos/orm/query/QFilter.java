// Stand-in for the host platform: a query filter (property path, compare, value) with the filters
// joined to it by and/or (left to right), evaluated by the in-memory store on its rows. As the
// host's query joins each entry once, a row matches when one row of each entry that the paths go
// through meets the whole filter; a numeric literal path ("1") is its own value. Its serialized
// string (a page's "qfilter" custom param) is the filter in Java serialization, in Base64.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Matching a row first gathers, across this filter and every nested one, the collection fields
 * named by a path's first segment; it then tries each combination of one row per such collection,
 * the whole chain being evaluated with those rows fixed, and an empty collection is left in place.
 * Nested filters fold left to right without precedence, so a.and(b).or(c) tests (a and b) or c,
 * and and/or change this filter and return it. In compare, a null sorts below everything. A data
 * row compared as a value counts as its primary key. When either side is a number, or the row
 * value is a boolean, both sides are compared as BigDecimal if both parse; otherwise they are
 * compared as text.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String serialized) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(Boolean.TRUE.equals(n[0]) ? " and (" : " or (").append(n[1]).append(')'));
        return sb.toString();
    }

    /**
     * Stand-in only: whether a stored row passes this filter.
     */
    public boolean matches(DynamicObject row) {
        Map<String, Object> joined = new LinkedHashMap<>();
        entries(row, joined);
        return matches(row, joined, new ArrayList<>(joined.keySet()), 0);
    }

    /**
     * The entries of the row that this filter's paths go through, each with its rows.
     */
    private void entries(DynamicObject row, Map<String, Object> joined) {
        int dot = property.indexOf('.');
        Object head = dot > 0 ? row.get(property.substring(0, dot)) : null;
        if (head instanceof DynamicObjectCollection) {
            joined.put(property.substring(0, dot), head);
        }
        nests.forEach(nest -> ((QFilter) nest[1]).entries(row, joined));
    }

    /**
     * Joins each row of the i-th entry in turn (an entry without rows stays as it is).
     */
    private boolean matches(DynamicObject row, Map<String, Object> joined, List<String> entries, int i) {
        if (i == entries.size()) {
            return evaluate(row, joined);
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) joined.get(entries.get(i));
        for (DynamicObject one : rows) {
            joined.put(entries.get(i), one);
            if (matches(row, joined, entries, i + 1)) {
                return true;
            }
        }
        joined.put(entries.get(i), rows);
        return rows.isEmpty() && matches(row, joined, entries, i + 1);
    }

    private boolean evaluate(DynamicObject row, Map<String, Object> joined) {
        int dot = property.indexOf('.');
        Object entryRow = dot > 0 ? joined.get(property.substring(0, dot)) : null;
        boolean result = (entryRow == null ? values(row, property) : values(entryRow, property.substring(dot + 1)))
                .stream().anyMatch(this::test);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).evaluate(row, joined);
            result = Boolean.TRUE.equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static List<Object> values(Object node, String path) {
        if (path.matches("-?\\d+")) {
            return Collections.singletonList(path);
        }
        if (node instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            ((DynamicObjectCollection) node).forEach(row -> all.addAll(values(row, path)));
            return all;
        }
        if (!(node instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject row = (DynamicObject) node;
        int dot = path.indexOf('.');
        Object head = dot > 0 ? row.get(path.substring(0, dot)) : null;
        if (head instanceof DynamicObjectCollection) {
            return values(head, path.substring(dot + 1));
        }
        return Collections.singletonList(plain(row.get(path)));
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && Pattern.compile(String.valueOf(value).replace("%", ".*").replace("_", "."),
                        Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("compare not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static int compare(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean) {
            try {
                return number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                // not both numeric: compared as text below
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(v).trim());
    }
}
