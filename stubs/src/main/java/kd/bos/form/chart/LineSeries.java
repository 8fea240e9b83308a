// Stand-in for the host platform: a line series.
package kd.bos.form.chart;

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
}
