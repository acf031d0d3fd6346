// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs: the declared columns.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {

    private final List<MobTableColumn> mobTableColumns;

    public MobTablePackageDataHandlerArgs(List<MobTableColumn> mobTableColumns) {
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
