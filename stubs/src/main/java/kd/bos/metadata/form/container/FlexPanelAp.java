// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp: the metadata of a flex panel, made into a control.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlexPanelAp {

    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    /** The control as the client gets it: the props set so far. */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
