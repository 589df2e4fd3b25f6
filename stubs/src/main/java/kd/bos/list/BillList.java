// Stand-in for the host platform: the bill list control of a list view (listed entity, selected/focused/all rows).
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private String entityId;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusedRow;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** A run selects rows (as a user ticks them); the first one becomes the focused row. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
        this.focusedRow = this.selectedRows.isEmpty() ? null : this.selectedRows.get(0);
    }

    public void setFocusedRow(ListSelectedRow focusedRow) {
        this.focusedRow = focusedRow;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusedRow;
    }

    /** All rows the list shows: the stored bills of the entity matching the list filter, in the list order. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        QFilter filter = filterParameter.getFilter();
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : QueryServiceHelper.query(entityId, "id", filters, filterParameter.getOrderBy())) {
            rows.add(new ListSelectedRow(row.get("id")));
        }
        return rows;
    }
}
