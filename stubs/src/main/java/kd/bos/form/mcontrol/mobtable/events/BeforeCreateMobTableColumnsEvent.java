// Stand-in for the host platform: event before a mobile table creates its columns; listeners may add columns to the list.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<MobTableColumn> mobTableColumns;

    public BeforeCreateMobTableColumnsEvent(Object source, List<MobTableColumn> mobTableColumns) {
        super(source);
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
