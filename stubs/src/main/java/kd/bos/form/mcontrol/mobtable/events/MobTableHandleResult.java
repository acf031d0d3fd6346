// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult: the rows a handler gives.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {

    private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> mobTableRowDataList) {
        this.mobTableRowDataList = mobTableRowDataList;
    }
}
