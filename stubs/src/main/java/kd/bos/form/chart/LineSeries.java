// Stand-in for the host platform: a line series.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineSeries extends Series {

    LineSeries(String name) {
        super(name);
    }

    public void setYAxisIndex(int index) {
        setPropValue("yAxisIndex", index);
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setSmooth(boolean smooth) {
        setPropValue("smooth", smooth);
    }

    /**
     * Fills the area under the line with a gradient from (x, y) to (x2, y2).
     */
    public void setAreaColor(int x, int y, int x2, int y2, List<GradientItem> items) {
        getAreaNormalStyle().put("color", Arrays.asList(x, y, x2, y2, items));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getAreaNormalStyle() {
        if (getPropValue("areaStyle") == null) {
            setPropValue("areaStyle", new LinkedHashMap<String, Object>());
        }
        return (Map<String, Object>) getPropValue("areaStyle");
    }
}
