/*
 * Records which spreadsheet cells are editable and lets callers find them either by data row and
 * field or by sheet coordinates. addEditable appends cells in any order; findByDataIndexAndField
 * scans the list linearly, while findByCoord builds a "row|col" hash index on first use and reuses
 * it on later calls. Each CellRef ties a sheet position to its data row, its identifying keys, its
 * field alias and the value shown when the sheet was built.
 */
package kd.scm.pds.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdsSpreadCellMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CellRef> editableCells = new ArrayList<>();
    /**
     * This field is transient, so after deserialization it is null and is rebuilt from
     * editableCells on the next findByCoord call.
     */
    private transient Map<String, CellRef> coordIndex;

    public void addEditable(CellRef ref) {
        editableCells.add(ref);
    }
    public List<CellRef> getEditableCells() {
        return editableCells;
    }

    /**
     * Matching is by suffix, so "qty" matches aliases such as "e_qty". When several cells match,
     * the first one added wins, and cells with a null alias are skipped.
     */
    public CellRef findByDataIndexAndField(int dataIndex, String fieldSuffix) {
        for (CellRef c : editableCells) {
            String alias = c.getFieldAlias();
            if (c.getDataIndex() == dataIndex && alias != null && alias.endsWith(fieldSuffix)) {
                return c;
            }
        }
        return null;
    }

    public CellRef findByCoord(int row, int col) {
        if (coordIndex == null) {
            coordIndex = new HashMap<>(editableCells.size());
            for (CellRef ref : editableCells) {
                // Coordinates are joined with "|", so row 3, column 7 gives "3|7"; if two refs
                // share a position, the later one replaces the earlier.
                coordIndex.put(ref.getSpreadRow() + "|" + ref.getSpreadCol(), ref);
            }
        }
        return coordIndex.get(row + "|" + col);
    }

    public static class CellRef implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int spreadRow;
        private final int spreadCol;
        private final int dataIndex;
        private final String rowKey;
        private final String groupKey;
        private final String detailKey;
        private final String fieldAlias;
        private final String originalValue;

        public CellRef(int spreadRow, int spreadCol, int dataIndex,
                       String rowKey, String groupKey, String detailKey,
                       String fieldAlias, String originalValue) {
            this.spreadRow = spreadRow;
            this.spreadCol = spreadCol;
            this.dataIndex = dataIndex;
            this.rowKey = rowKey;
            this.groupKey = groupKey;
            this.detailKey = detailKey;
            this.fieldAlias = fieldAlias;
            this.originalValue = originalValue;
        }
        public int getSpreadRow() {
            return spreadRow;
        }
        public int getSpreadCol() {
            return spreadCol;
        }

        public int getDataIndex() {
            return dataIndex;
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
        public String getFieldAlias() {
            return fieldAlias;
        }
        public String getOriginalValue() {
            return originalValue;
        }
    }
}
