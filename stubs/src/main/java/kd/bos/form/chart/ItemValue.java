// Stand-in for the host platform: one slice of a pie: its name and value (its colour is not kept).
package kd.bos.form.chart;

public class ItemValue {

    private final String name;
    private final Number value;

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}
