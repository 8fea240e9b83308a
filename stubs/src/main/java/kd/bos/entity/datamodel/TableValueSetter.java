// Stand-in for the host platform: the field values of new entry rows, by row index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> rows = new TreeMap<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void set(String field, Object value, int row) {
        rows.computeIfAbsent(row, k -> new LinkedHashMap<>()).put(field, value);
    }

    /**
     * Stand-in only: the rows' values, in row order.
     */
    public List<Map<String, Object>> getRows() {
        return new ArrayList<>(rows.values());
    }
}
