// Stand-in for the host platform: the value labels of a chart series.
package kd.bos.form.chart;

public class Label extends ChartProps {

    public void setShow(boolean show) {
        setPropValue("show", show);
    }
}
