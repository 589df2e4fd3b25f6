// Stand-in for the host platform: layout metadata of a mobile table (table type "custom" or bound to an entry); columns are its items.
package kd.bos.metadata.form.mcontrol.mobtable;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class MobTableAp extends ContainerAp<MobTable> {

    private String mobTableType;

    public MobTableAp() {
        setType("mobtable");
    }

    public String getMobTableType() {
        return mobTableType;
    }

    public void setMobTableType(String mobTableType) {
        this.mobTableType = mobTableType;
    }

    @Override
    public MobTable buildRuntimeControl() {
        MobTable table = new MobTable();
        initControl(table);
        for (ControlAp<?> item : getItems()) {
            Control c = item.buildRuntimeControl();
            if (c instanceof MobTableColumn) {
                table.getColumns().add((MobTableColumn) c);
            } else {
                table.getItems().add(c);
            }
        }
        return table;
    }
}
