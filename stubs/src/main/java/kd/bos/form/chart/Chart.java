// Stand-in for the host platform: a chart control; it keeps the axes and series made for it and
// what was bound (shown) last.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private int bindCount;

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public void bindData(Object bindingContext) {
        bindCount++;
    }

    public void setLegendPropValue(String key, Object value) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    protected <T extends Series> T add(T one) {
        series.add(one);
        return one;
    }

    /**
     * Stand-in only: the x axes.
     */
    public List<Axis> getXAxes() {
        return xAxes;
    }

    /**
     * Stand-in only: the y axes.
     */
    public List<Axis> getYAxes() {
        return yAxes;
    }

    /**
     * Stand-in only: the series, in the order made.
     */
    public List<Series> getSeries() {
        return series;
    }

    /**
     * Stand-in only: how often the chart was bound (shown).
     */
    public int getBindCount() {
        return bindCount;
    }

    /**
     * Sends the chart again; the stand-in counts it as bound.
     */
    public void refresh() {
        bindData(null);
    }
}
