// Stand-in for the host platform: a pie series and its slices.
package kd.bos.form.chart;

public class PieSeries extends Series {

    PieSeries(String name) {
        super(name);
    }

    public void setCenter(String x, String y) {
        setPropValue("center", new String[]{x, y});
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", new String[]{inner, outer});
    }

    public void setData(ItemValue[] data) {
        setPropValue("data", data);
    }

    /**
     * Stand-in only: the slices.
     */
    public ItemValue[] getItems() {
        return (ItemValue[]) getPropValue("data");
    }
}
