// Stand-in for the host platform: vertical alignment of a chart title.
package kd.bos.form.chart;

public enum YAlign {
    center
}
