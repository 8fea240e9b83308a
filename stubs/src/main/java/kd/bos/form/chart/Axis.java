// Stand-in for the host platform: a chart axis.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps each axis setting as a named property via ChartProps.setPropValue.
 */
public class Axis extends ChartProps {

    Axis(String name, AxisType type) {
        setPropValue("name", name);
        setPropValue("type", type);
    }

    public void setName(String name) {
        setPropValue("name", name);
    }

    public void setCategorys(List<String> categorys) {
        setPropValue("data", categorys);
    }

    public void setCategorys(String[] categorys) {
        setCategorys(Arrays.asList(categorys));
    }

    public void setMax(Number max) {
        setPropValue("max", max);
    }

    public void setInterval(Number interval) {
        setPropValue("interval", interval);
    }
}
