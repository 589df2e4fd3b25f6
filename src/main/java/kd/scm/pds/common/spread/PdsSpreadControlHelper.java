/*
 * Builds the map payloads a spreadsheet control expects and sends them through
 * IClientViewProxy.invokeControlMethod, addressed by the control's spreadKey. Cells, spans,
 * selections and styles share short keys: "r" and "c" for the top-left position, "rc" and "cc" for
 * row and column counts, and "v" for the value. Sheet contents go through PdsSpreadJsonBuilder,
 * which turns the cell and span lists into JSON and encodes it before sending. Lock, style,
 * freeze, auto-fit and single-cell updates each send a separate control call.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class PdsSpreadControlHelper {

    private PdsSpreadControlHelper() {
    }

    public static void setSheetData(String spreadKey, IClientViewProxy view,
                                    List<Map<String, Object>> cells,
                                    List<Map<String, Object>> spans,
                                    int rowCount, int colCount) {
        // The JSON is encoded before sending; decodeSpreadJson applies the matching reverse step
        // to text read back from the control.
        String json = PdsSpreadJsonBuilder.buildSheetJson(cells, spans, rowCount, colCount);
        String encoded = PdsSpreadJsonBuilder.encodeForSpread(json);
        view.invokeControlMethod(spreadKey, "setSpreadJson", encoded);
    }

    public static String decodeSpreadJson(String encoded) {
        return PdsSpreadJsonBuilder.decodeFromSpread(encoded);
    }

    /**
     * rowCount and colCount give the merged size, so (2, 0, 1, 3) merges row 2 across columns 0 to
     * 2.
     */
    public static Map<String, Object> buildSpan(int row, int col, int rowCount, int colCount) {
        Map<String, Object> span = new HashMap<>(4);
        span.put("r", row);
        span.put("c", col);
        span.put("rc", rowCount);
        span.put("cc", colCount);
        return span;
    }

    public static Map<String, Object> buildCell(int row, int col, Object value) {
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("r", row);
        cell.put("c", col);
        // A null value becomes an empty string, so the cell is written as blank rather than left
        // out.
        cell.put("v", value == null ? "" : value);
        return cell;
    }

    /**
     * Fluent alternative to buildCell. Each optional setter adds its key only when the argument is
     * meaningful, so unset properties are absent from the map instead of being sent as null. Spans
     * of 1 or less are left out because a single cell needs none; locked is the only optional key
     * written on every call.
     */
    public static class CellBuilder {
        private final Map<String, Object> cell;
        public CellBuilder(int row, int col, Object value) {
            this.cell = new HashMap<>(8);
            cell.put("r", row);
            cell.put("c", col);
            cell.put("v", value == null ? "" : value);
        }
        public CellBuilder cellType(String type) {
            if (type != null) { cell.put("ct", type); }
            return this;
        }
        public CellBuilder items(List<String> comboItems) {
            if (comboItems != null) { cell.put("items", comboItems); }
            return this;
        }
        public CellBuilder itemValues(List<String> comboItemValues) {
            if (comboItemValues != null) { cell.put("itemValues", comboItemValues); }
            return this;
        }
        public CellBuilder formatter(String fmt) {
            if (fmt != null && !fmt.trim().isEmpty()) { cell.put("fmt", fmt.trim()); }
            return this;
        }
        public CellBuilder locked(boolean locked) {
            cell.put("locked", locked);
            return this;
        }
        public CellBuilder rowSpan(int rowCount) {
            if (rowCount > 1) { cell.put("rc", rowCount); }
            return this;
        }
        public CellBuilder colSpan(int colCount) {
            if (colCount > 1) { cell.put("cc", colCount); }
            return this;
        }
        /**
         * Returns the builder's own map, so calling setters after build still changes the returned
         * cell.
         */
        public Map<String, Object> build() {
            return cell;
        }
    }

    public static void setCellLock(String spreadKey, IClientViewProxy view,
                                   int rowStart, int colStart, int rowCount, int colCount) {
        setCellLockState(spreadKey, view, rowStart, colStart, rowCount, colCount, true);
    }

    public static void setCellUnlock(String spreadKey, IClientViewProxy view,
                                     int rowStart, int colStart, int rowCount, int colCount) {
        setCellLockState(spreadKey, view, rowStart, colStart, rowCount, colCount, false);
    }

    /**
     * Sends a single selection rectangle that starts at (rowStart, colStart) and spans rowCount by
     * colCount cells, together with one locked flag, so a whole block is locked or unlocked in one
     * call.
     */
    private static void setCellLockState(String spreadKey, IClientViewProxy view,
                                         int rowStart, int colStart, int rowCount, int colCount,
                                         boolean locked) {
        Map<String, Object> data = new HashMap<>(3);
        Map<String, Object> sel = new HashMap<>(4);
        sel.put("r", rowStart);
        sel.put("c", colStart);
        sel.put("rc", rowCount);
        sel.put("cc", colCount);
        data.put("selections", new Object[]{sel});
        data.put("locked", locked);
        view.invokeControlMethod(spreadKey, "lockCell", data);
    }

    /**
     * Each int[] holds {row, col}. Every entry becomes a 1x1 style item with the same background
     * colour, and all items are sent in one setCellStyle call; a null or empty list sends nothing.
     */
    public static void batchHighlightCells(String spreadKey, IClientViewProxy view,
                                           List<int[]> cells, String bgColor) {
        if (cells == null || cells.isEmpty()) { return; }
        Map<String, Object> sharedStyle = new HashMap<>(2);
        sharedStyle.put("bkc", bgColor);
        List<Map<String, Object>> styles = new ArrayList<>(cells.size());
        for (int[] cell : cells) {
            styles.add(PdsSpreadStyleApplier.buildStyleItem(cell[0], cell[1], 1, 1, sharedStyle));
        }
        setCellStyle(spreadKey, view, styles);
    }

    /**
     * Works like batchHighlightCells, but the shared style also carries the locked flag, so colour
     * and lock state change together.
     */
    public static void batchSetCellState(String spreadKey, IClientViewProxy view,
                                         List<int[]> cells, String bgColor, boolean locked) {
        if (cells == null || cells.isEmpty()) { return; }
        Map<String, Object> sharedStyle = new HashMap<>(4);
        sharedStyle.put("bkc", bgColor);
        sharedStyle.put("locked", locked);
        List<Map<String, Object>> styles = new ArrayList<>(cells.size());
        for (int[] cell : cells) {
            styles.add(PdsSpreadStyleApplier.buildStyleItem(cell[0], cell[1], 1, 1, sharedStyle));
        }
        setCellStyle(spreadKey, view, styles);
    }

    public static void setCellStyle(String spreadKey, IClientViewProxy view,
                                    List<Map<String, Object>> styleItems) {
        if (styleItems == null || styleItems.isEmpty()) { return; }
        Map<String, Object> param = new HashMap<>(2);
        // The list is converted to an array and sent under "data".
        param.put("data", styleItems.toArray());
        view.invokeControlMethod(spreadKey, "setCellStyle", param);
    }

    public static void freezeSheet(String spreadKey, IClientViewProxy view,
                                   int frozenRows, int frozenCols) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("r", frozenRows);
        param.put("c", frozenCols);
        param.put("tr", 0);
        param.put("tc", 0);
        // Only the frozen row and column counts vary; "tr" and "tc" are always 0 and "flc" is
        // always transparent.
        param.put("flc", "transparent");
        view.invokeControlMethod(spreadKey, "frozenSheet", param);
    }

    public static void autoFitColumns(String spreadKey, IClientViewProxy view) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("c", new Object[]{-1});
        view.invokeControlMethod(spreadKey, "autoFitColumns", param);
    }

    public static void autoFitRows(String spreadKey, IClientViewProxy view) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("r", new Object[]{-1});
        view.invokeControlMethod(spreadKey, "autoFitRows", param);
    }

    public static void updateSingleCell(String spreadKey, IClientViewProxy view,
                                        int row, int col, Object value) {
        Map<String, Object> param = new HashMap<>(2);
        // Goes through buildCell, so a null value clears the cell to an empty string; the payload
        // is a one-element "cells" list.
        param.put("cells", Collections.singletonList(buildCell(row, col, value)));
        view.invokeControlMethod(spreadKey, "updataValue", param);
    }
}
