// Stand-in for the platform class kd.bos.form.container.Tab: tabs in declared order, the first current.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<String> tabs;
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, IFormView view, List<String> tabs) {
        super(key, view);
        this.tabs = tabs;
        this.currentTab = tabs.isEmpty() ? null : tabs.get(0);
    }

    public List<String> getTabs() {
        return tabs;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Makes a tab current; another tab than the current one tells the tab-select listeners. */
    public void activeTab(String tabKey) {
        if (tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(evt);
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }
}
