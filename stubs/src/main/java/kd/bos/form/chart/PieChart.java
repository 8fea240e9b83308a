// Stand-in for the host platform: a pie chart.
package kd.bos.form.chart;

public class PieChart extends Chart {

    private XAlign titleXAlign;
    private YAlign titleYAlign;

    public PieSeries createSeries(String name) {
        return add(new PieSeries(name));
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        this.titleXAlign = x;
        this.titleYAlign = y;
    }
}
