// Stand-in for the host platform: builds empty mobile table rows shaped by the table's columns.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {

    public static MobTableRowData buildTemplateRowData(int rowIndex, List<MobTableColumn> columns) {
        List<String> keys = new ArrayList<>();
        if (columns != null) {
            for (MobTableColumn c : columns) {
                keys.add(c == null ? null : c.getKey());
            }
        }
        return new MobTableRowData(rowIndex, keys);
    }
}
