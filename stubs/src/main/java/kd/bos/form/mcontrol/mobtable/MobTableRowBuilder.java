// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.MobTableRowBuilder: builds empty rows of the columns.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {

    /** A row numbered {@code index} with every column present and empty. */
    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(index);
        for (MobTableColumn column : columns) {
            row.setValue(column.getKey(), null);
        }
        return row;
    }
}
