// Stand-in for the platform class kd.bos.form.container.Container: a panel whose items can be inserted and deleted.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public Container(String key, IFormView view) {
        super(key, view);
    }

    /** Inserts item controls (maps with their {@code key}) at an index. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        items.addAll(Math.min(index, items.size()), controls);
    }

    /** Deletes the items of these keys and the pages shown in them. */
    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        items.removeIf(item -> deleted.contains(String.valueOf(item.get("key"))));
        for (String key : keys) {
            ((AbstractFormView) view).removeChild(key);
        }
    }
}
