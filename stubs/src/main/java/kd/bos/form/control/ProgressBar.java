// Stand-in for the host platform: a progress bar with the percent it fills and its text.
package kd.bos.form.control;

public class ProgressBar extends Control {

    private int percent;
    private String value;

    public void setPercent(int percent, String value) {
        this.percent = percent;
        this.value = value;
    }

    /**
     * Stand-in only: the percent filled.
     */
    public int getPercent() {
        return percent;
    }

    /**
     * Stand-in only: the text shown beside the bar.
     */
    public String getValue() {
        return value;
    }
}
