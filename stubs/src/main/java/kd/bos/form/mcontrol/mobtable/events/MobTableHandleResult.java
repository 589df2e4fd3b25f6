// Stand-in for the host platform: result of a mobile table data request (rows and row count).
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {

    private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

    private int rowCount;

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> rows) {
        this.mobTableRowDataList = rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
