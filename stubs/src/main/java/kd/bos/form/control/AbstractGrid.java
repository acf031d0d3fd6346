// Stand-in for the platform class kd.bos.form.control.AbstractGrid: the control of an entry, its rows clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The entry shown: the entry of the same key. */
    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A tap on a row: it becomes the current and selected row, then the listeners hear it. */
    public void clickRow(int row) {
        select(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** A tap on the link of a field in a row: the row is selected, the listeners get the field name. */
    public void clickHyperLink(String fieldName, int row) {
        select(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    private void select(int row) {
        view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        selectRows = new int[]{row};
    }
}
