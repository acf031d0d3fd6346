// Stand-in for the platform enum kd.bos.form.chart.XAlign: horizontal alignment in a chart.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
