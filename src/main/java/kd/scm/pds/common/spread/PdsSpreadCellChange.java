/*
 * Immutable, serializable record of one edited spreadsheet cell. It holds the data row index, the
 * field alias and the value entered, plus the row, group and detail keys that identify the record,
 * the same key set a CellMapping.CellRef carries.
 */
package kd.scm.pds.common.spread;

import java.io.Serializable;

public class PdsSpreadCellChange implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int dataIndex;
    private final String fieldAlias;
    /**
     * The value is held as Object, so serializing the record succeeds only if this value is itself
     * serializable.
     */
    private final Object newValue;
    private final String rowKey;
    private final String groupKey;
    private final String detailKey;

    public PdsSpreadCellChange(int dataIndex, String fieldAlias, Object newValue,
                               String rowKey, String groupKey, String detailKey) {
        this.dataIndex = dataIndex;
        this.fieldAlias = fieldAlias;
        this.newValue = newValue;
        this.rowKey = rowKey;
        this.groupKey = groupKey;
        this.detailKey = detailKey;
    }

    public int getDataIndex() {
        return dataIndex;
    }
    public String getFieldAlias() {
        return fieldAlias;
    }
    public Object getNewValue() {
        return newValue;
    }

    public String getRowKey() {
        return rowKey;
    }
    public String getGroupKey() {
        return groupKey;
    }
    public String getDetailKey() {
        return detailKey;
    }
}
