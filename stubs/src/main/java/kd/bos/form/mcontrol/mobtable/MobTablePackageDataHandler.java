// Stand-in for the host platform: supplies a mobile table's rows; by default rows of getData mapped to the columns' bound fields.
package kd.bos.form.mcontrol.mobtable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * getData gives an empty collection, also set as the args' page data, so handleData yields no rows
 * unless getData is overridden. Each cell reads the column's bound field, else its key, when the
 * row's type has it.
 */
public class MobTablePackageDataHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args) {
        DynamicObjectCollection empty = new DynamicObjectCollection();
        if (args != null) {
            args.setPageData(empty);
        }
        return empty;
    }

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        MobTableHandleResult result = new MobTableHandleResult();
        DynamicObjectCollection rows = getData(args);
        List<MobTableColumn> columns = args == null ? new ArrayList<>() : args.getMobTableColumns();
        List<MobTableRowData> rowDataList = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                MobTableRowData rowData = MobTableRowBuilder.buildTemplateRowData(i, columns);
                for (int c = 0; c < columns.size(); c++) {
                    MobTableColumn col = columns.get(c);
                    String field = col.getMobTableField() != null ? col.getMobTableField() : col.getKey();
                    if (field != null && row.getDataEntityType().getProperties().containsKey(field)) {
                        rowData.setValue(c, row.get(field));
                    }
                }
                rowDataList.add(rowData);
            }
        }
        result.setMobTableRowDataList(rowDataList);
        result.setRowCount(rowDataList.size());
        return result;
    }
}
