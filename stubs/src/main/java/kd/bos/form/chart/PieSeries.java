// Stand-in for the platform class kd.bos.form.chart.PieSeries: keeps its name and the props set (data among them).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {

    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    /** Marks the prop at this path as a function the client evaluates. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", Arrays.asList(inner, outer));
    }
}
