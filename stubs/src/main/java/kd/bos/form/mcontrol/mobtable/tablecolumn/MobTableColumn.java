// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn: a declared column of a mobile table.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumn {

    private final String key;

    public MobTableColumn(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
