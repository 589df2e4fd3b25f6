// Stand-in for the host platform: entry grid control; records selected rows, focus row and column properties.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryGrid extends Control {

    private final List<Control> items = new ArrayList<>();

    private final List<String> subEntryGrids = new ArrayList<>();

    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();

    private int[] selectRows = new int[0];

    private int focusRow = -1;

    /** Column controls (field edits) of the grid; callers may add dynamic columns. */
    public List<Control> getItems() {
        return items;
    }

    /** Keys of the sub-entry grids under this entry. */
    public List<String> getSubEntryGrids() {
        return subEntryGrids;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects one row (replacing the selection; with isClearSelection false it is added) and makes it the entry's current row. */
    public void selectRows(int row, boolean isClearSelection) {
        if (isClearSelection || selectRows.length == 0) {
            selectRows = new int[] {row};
        } else {
            boolean present = false;
            for (int r : selectRows) {
                present |= r == row;
            }
            if (!present) {
                int[] next = java.util.Arrays.copyOf(selectRows, selectRows.length + 1);
                next[selectRows.length] = row;
                selectRows = next;
            }
        }
        focusRow = row;
        if (view != null && key != null) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    /** Selects the given rows; focusRow is the row getting the focus, -1 keeps none. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new HashMap<>()).put(property, value);
    }
}
