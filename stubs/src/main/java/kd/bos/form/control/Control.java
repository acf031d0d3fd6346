// Stand-in for the platform class kd.bos.form.control.Control: a control of a view, by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {

    protected final String key;
    protected final IFormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        if (!clickListeners.contains(plugin)) {
            clickListeners.add(plugin);
        }
    }

    /** A tap on the control: tells the plug-ins that listen to it. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (AbstractFormPlugin plugin : clickListeners) {
            plugin.click(evt);
        }
    }
}
