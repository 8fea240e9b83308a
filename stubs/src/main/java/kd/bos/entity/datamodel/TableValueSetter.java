// Stand-in for the host platform: values of new entry rows, set field by field and row by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String fieldName, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(fieldName, value);
    }

    /**
     * Stand-in only: the rows' values in order.
     */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
