// Stand-in for the host platform: the properties of a chart part (axis, series, label) as the
// browser would get them.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChartProps {

    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    /**
     * Stand-in only: a property as set.
     */
    public Object getPropValue(String key) {
        return props.get(key);
    }
}
