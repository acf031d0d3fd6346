// Stand-in for the platform class kd.bos.form.chart.PieChart: keeps its series and the legend, title and tooltip props set.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieChart(String key, IFormView view) {
        super(key, view);
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    /** Props by path: {@code legend.x}, {@code title.text}, {@code tooltip.show}. */
    public Map<String, Object> getProps() {
        return props;
    }

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip.show", show);
    }

    public void setShowLegend(boolean show) {
        props.put("legend.show", show);
    }

    public void setShowTitle(boolean show) {
        props.put("title.show", show);
    }

    public void setLegendPropValue(String prop, Object value) {
        props.put("legend." + prop, value);
    }

    public void setTitlePropValue(String prop, Object value) {
        props.put("title." + prop, value);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        props.put("title.align", Arrays.asList(x, y));
    }

    /** Sends the chart to the phone: here the chart is always as set. */
    public void refresh() {
    }
}
