// Stand-in for the host platform: arguments of a mobile table data request (columns in, page data out).
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<MobTableColumn> mobTableColumns;

    private DynamicObjectCollection pageData;

    public MobTablePackageDataHandlerArgs(Object source, List<MobTableColumn> mobTableColumns) {
        super(source);
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    public void setPageData(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }
}
