// Stand-in for the host platform: a pie chart.
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createSeries(String name) {
        return add(new PieSeries(name));
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }
}
