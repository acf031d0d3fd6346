// Stand-in for the platform enum kd.bos.form.chart.YAlign: vertical alignment in a chart.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
