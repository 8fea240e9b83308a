// Stand-in for the host platform: a bar series.
package kd.bos.form.chart;

public class BarSeries extends Series {

    BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }
}
