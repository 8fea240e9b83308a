// Stand-in for the host platform: a query filter (property path, compare, value) with the filters
// joined to it by and/or (left to right), evaluated by the in-memory store on its rows. A path
// through an entry matches when any entry row does; a numeric literal path ("1") is its own value.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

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

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toString();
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
        boolean result = values(row, property).stream().anyMatch(this::test);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(row);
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

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }
}
