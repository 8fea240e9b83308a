// Stand-in for the host platform: a chart series: its name, data and look.
package kd.bos.form.chart;

public class Series extends ChartProps {

    private final Label label = new Label();

    Series(String name) {
        setName(name);
    }

    public void setName(String name) {
        setPropValue("name", name);
    }

    public void setData(Number[] data) {
        setPropValue("data", data);
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }

    public Label getLabel() {
        return label;
    }

    /**
     * Stand-in only: the data set.
     */
    public Number[] getData() {
        return (Number[]) getPropValue("data");
    }
}
