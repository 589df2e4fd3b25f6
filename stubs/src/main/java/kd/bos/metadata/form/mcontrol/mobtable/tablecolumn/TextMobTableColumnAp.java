// Stand-in for the host platform: layout metadata of a text column of a mobile table.
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.metadata.form.ControlAp;

public class TextMobTableColumnAp extends ControlAp<MobTableColumn> {

    private String mobTableField;

    public TextMobTableColumnAp() {
        setType("mobtablecolumn");
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    @Override
    public MobTableColumn buildRuntimeControl() {
        MobTableColumn column = new MobTableColumn();
        initControl(column);
        column.setName(getName());
        column.setMobTableField(mobTableField);
        column.setWidth(getWidth());
        return column;
    }
}
