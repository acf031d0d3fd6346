// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.MobTable: a mobile table whose rows a data handler gives.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {

    private final List<MobTableColumn> columns = new ArrayList<>();
    private final List<IBeforeCreateMobTableColumnsListener> columnsListeners = new ArrayList<>();
    private final List<MobTablePackageDataHandlerListener> dataHandlerListeners = new ArrayList<>();
    private List<MobTableRowData> rows = new ArrayList<>();

    public MobTable(String key, IFormView view, List<String> columnKeys) {
        super(key, view);
        for (String columnKey : columnKeys) {
            columns.add(new MobTableColumn(columnKey));
        }
    }

    public List<MobTableRowData> getRows() {
        return rows;
    }

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        dataHandlerListeners.add(listener);
    }

    /** Binds the table: the listeners in order name a handler on one event; the last one named gives the rows. */
    public void bindData() {
        MobTablePackageDataHandlerEvent event = new MobTablePackageDataHandlerEvent(this);
        for (MobTablePackageDataHandlerListener listener : new ArrayList<>(dataHandlerListeners)) {
            listener.packageDataHandler(event);
        }
        MobTablePackageDataHandler handler = event.getMobTablePackageDataHandler();
        if (handler == null) {
            return;
        }
        MobTableHandleResult result = handler.handleData(new MobTablePackageDataHandlerArgs(columns));
        rows = result.getMobTableRowDataList() == null ? new ArrayList<>() : result.getMobTableRowDataList();
    }
}
