// Stand-in for the host platform: a point-line chart, with the chart options a plug-in adds itself.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PointLineChart extends Chart {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Map<String, Object> getProperties() {
        return properties;
    }
}
