/*
 * Turns a computed matrix layout into cell-style commands and display settings for a spreadsheet
 * control on the client view. applyStyles collects style entries into one list and sends them in a
 * single setCellStyle call. Each entry is one range plus a property map built through StyleBuilder
 * and buildStyleItem. The whole-table default entry is added first, followed by header, data-area
 * and aggregate-row entries on narrower ranges. applyDisplayOptions separately issues the
 * editable-column highlight, auto-fit, dynamic column width and freeze calls as the matrix config
 * asks. Both entry points read the same LayoutMetrics instance supplied by the caller.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * PDS 矩阵配置引擎 — 样式应用器。
 * <p>
 * 职责：单元格样式、交替行色、编辑列高亮、显示配置
 */
public final class PdsSpreadStyleApplier {

    /** 水平对齐：居左 */
    public static final int HA_LEFT = 0;
    /** 水平对齐：居中 */
    public static final int HA_CENTER = 1;
    /** 水平对齐：居右 */
    public static final int HA_RIGHT = 2;
    /** 垂直对齐：居中 */
    public static final int VA_CENTER = 1;
    /** 边框线型：细线 */
    public static final String BORDER_THIN = "thin";

    // 字体统一定义
    public static final String FONT_HEADER = "bold 13px Microsoft YaHei";
    public static final String FONT_DATA = "12px Microsoft YaHei";
    public static final String FONT_TOTAL = "bold 12px Microsoft YaHei";

    // 维度表头背景色与文字色
    public static final String HDR_BG = "#D6E6F5";
    public static final String HDR_FG = "#333333";
    // 指标表头各组轮换颜色（首行背景, 次行背景, 文字）
    public static final String[][] GROUP_PALETTE = {
            {"#B8D4F0", "#B8D4F0", "#333333"},
            {"#B8E0E0", "#B8E0E0", "#333333"},
    };
    /**
     * Backgrounds for data-row bands, alternating each time the first row dimension changes value
     * (see applyDataAreaStyles).
     */
    public static final String DATA_GROUP_BG_A = "#E8F0FE";
    public static final String DATA_GROUP_BG_B = "#E5F5F2";
    public static final String DATA_FG = "#333333";
    // 边框
    public static final String BORDER_COLOR = "#BFBFBF";
    // 聚合行配色
    public static final String SUBTOTAL_BG = "#D9E1F2";
    public static final String SUBTOTAL_FG = "#1F3864";
    public static final String TOTAL_BG = "#C5D3E8";
    public static final String TOTAL_FG = "#1F3864";
    // 编辑列色
    public static final String EDITABLE_BG = "#FFFFFF";
    public static final String LOCKED_EXTRA_BG = "#E8E8E8";
    /** 单元格锁定状态属性键 */
    static final String PROP_LOCKED = "locked";
    /** 动态列的最小列宽（像素）。 */
    public static final int DYNAMIC_COL_MIN_WIDTH = 80;

    // Cell 样式属性键
    static final String PROP_BG = "bkc";                 // backColor
    static final String PROP_FG = "frc";                 // foreColor
    static final String PROP_H_ALIGN = "ha";             // horizontalAlign
    static final String PROP_V_ALIGN = "va";             // verticalAlign
    static final String PROP_FONT = "font";              // font
    static final String PROP_FORMATTER = "formatter";    // formatter
    // 边框属性
    static final String PROP_BORDER_LEFT = "bl";
    static final String PROP_BORDER_TOP = "bt";
    static final String PROP_BORDER_RIGHT = "br";
    static final String PROP_BORDER_BOTTOM = "bb";
    /**
     * Nested keys inside a border entry; thinBorder stores each value as a one-element array.
     */
    static final String PROP_BORDER_LINE_STYLE = "bls";
    static final String PROP_BORDER_LINE_COLOR = "blc";

    // Style JSON 中 Cell type 相关属性键
    /** Style JSON 中单元格类型的键 */
    static final String CELL_KEY_TYPE = "ct";
    /** Style JSON 中 combobox 下拉选项的键 */
    static final String CELL_KEY_ITEMS = "items";
    /** Style JSON 中 combobox 下拉选项值的键 */
    static final String CELL_KEY_ITEM_VALUES = "itemValues";
    /** Style JSON 中自定义格式化模式的键 */
    static final String CELL_KEY_FORMATTER = "fmt";
    /** 组合框单元格类型值 */
    static final String CELL_TYPE_COMBOBOX = "combobox";

    private PdsSpreadStyleApplier() {
    }

    /**
     * 布局指标 — 封装布局计算产生的一系列只读量，供样式方法消费。
     */
    public static class LayoutMetrics {
        public final int totalRows;
        public final int totalCols;
        public final int dataRowStart;
        public final int headerRows;
        public final int fixedColCount;
        public final int colsPerGroup;
        public final int groupCount;
        public final int detailCount;
        public final int extraCount;
        /**
         * rowKeys order defines the data-row indexes. Each rowMap value holds a row's dimension
         * values, and applyDataAreaStyles bands rows on index 0.
         */
        public final List<String> rowKeys;
        public final LinkedHashMap<String, String[]> rowMap;
        /**
         * Maps each data-row index to its sheet row. Aggregate rows can sit between mapped rows,
         * so sheet positions of data rows must be looked up here rather than computed from
         * dataRowStart.
         */
        public final int[] riToActualRow;
        /** 小计/总计聚合行列表：{actualRowIndex, isTotal(1/0)} */
        public final List<int[]> subtotalRowRanges;

        /**
         * References are stored exactly as passed, so the lists, map and array stay shared with
         * whoever built them. Fields never set on the builder stay 0 or null; rowKeys and
         * subtotalRowRanges must be set before applyStyles reads them.
         */
        private LayoutMetrics(Builder b) {
            this.totalRows = b.totalRows;
            this.totalCols = b.totalCols;
            this.dataRowStart = b.dataRowStart;
            this.headerRows = b.headerRows;
            this.fixedColCount = b.fixedColCount;
            this.colsPerGroup = b.colsPerGroup;
            this.groupCount = b.groupCount;
            this.detailCount = b.detailCount;
            this.extraCount = b.extraCount;
            this.rowKeys = b.rowKeys;
            this.rowMap = b.rowMap;
            this.riToActualRow = b.riToActualRow;
            this.subtotalRowRanges = b.subtotalRowRanges;
        }

        /**
         * Each setter returns the same builder for chaining, and build can be called repeatedly,
         * each time reading the builder's current values.
         */
        public static class Builder {
            private int totalRows;
            private int totalCols;
            private int dataRowStart;
            private int headerRows;
            private int fixedColCount;
            private int colsPerGroup;
            private int groupCount;
            private int detailCount;
            private int extraCount;
            private List<String> rowKeys;
            private LinkedHashMap<String, String[]> rowMap;
            private int[] riToActualRow;
            private List<int[]> subtotalRowRanges;

            public Builder totalRows(int v) {
                this.totalRows = v;
                return this;
            }

            public Builder totalCols(int v) {
                this.totalCols = v;
                return this;
            }

            public Builder dataRowStart(int v) {
                this.dataRowStart = v;
                return this;
            }

            public Builder headerRows(int v) {
                this.headerRows = v;
                return this;
            }

            public Builder fixedColCount(int v) {
                this.fixedColCount = v;
                return this;
            }

            public Builder colsPerGroup(int v) {
                this.colsPerGroup = v;
                return this;
            }

            public Builder groupCount(int v) {
                this.groupCount = v;
                return this;
            }

            public Builder detailCount(int v) {
                this.detailCount = v;
                return this;
            }

            public Builder extraCount(int v) {
                this.extraCount = v;
                return this;
            }

            public Builder rowKeys(List<String> v) {
                this.rowKeys = v;
                return this;
            }

            public Builder rowMap(LinkedHashMap<String, String[]> v) {
                this.rowMap = v;
                return this;
            }

            public Builder riToActualRow(int[] v) {
                this.riToActualRow = v;
                return this;
            }

            public Builder subtotalRowRanges(List<int[]> v) {
                this.subtotalRowRanges = v;
                return this;
            }

            public LayoutMetrics build() {
                return new LayoutMetrics(this);
            }
        }
    }

    /**
     * 为 Spread 的链式 style 构造提供流式 API，
     * 例如 {@code StyleBuilder.of().bg(x).hAlign(c).build(...)}。
     */
    static class StyleBuilder {
        /**
         * Holds the properties of exactly one entry. build hands this same map to the entry, so a
         * builder must not be changed after build; every call site starts a fresh one with of().
         */
        private final Map<String, Object> props = new HashMap<>(8);

        private StyleBuilder() {
        }

        static StyleBuilder of() {
            return new StyleBuilder();
        }

        StyleBuilder bg(String color) {
            props.put(PROP_BG, color);
            return this;
        }

        StyleBuilder fg(String color) {
            props.put(PROP_FG, color);
            return this;
        }

        StyleBuilder font(String font) {
            props.put(PROP_FONT, font);
            return this;
        }

        StyleBuilder hAlign(int align) {
            props.put(PROP_H_ALIGN, align);
            return this;
        }

        StyleBuilder vAlign(int align) {
            props.put(PROP_V_ALIGN, align);
            return this;
        }

        /**
         * Sets only the left-border entry (bl), whose line style and colour each go in as
         * one-element arrays.
         */
        StyleBuilder thinBorder(String color) {
            Map<String, Object> bl = new HashMap<>(2);
            bl.put(PROP_BORDER_LINE_STYLE, new String[]{BORDER_THIN});
            bl.put(PROP_BORDER_LINE_COLOR, new String[]{color});
            props.put(PROP_BORDER_LEFT, bl);
            return this;
        }

        Map<String, Object> build(int row, int col, int rowCount, int colCount) {
            return buildStyleItem(row, col, rowCount, colCount, props);
        }
    }

    /**
     * 应用单元格样式（表头、数据区、小计/总计行）。
     */
    public static void applyStyles(String spreadKey, IClientViewProxy view, LayoutMetrics m) {
        // An empty sheet gets no style call at all.
        if (m.totalRows == 0 || m.totalCols == 0) {
            return;
        }
        List<Map<String, Object>> styles = new ArrayList<>();
        applyHeaderStyles(styles, m);
        applyDataAreaStyles(styles, m);
        applyAggRowStyles(styles, m);
        // All entries go out in one call, in the order they were added.
        PdsSpreadHelper.setCellStyle(spreadKey, view, styles);
    }

    /** 表头样式：固定列色 + 分组配色。 */
    private static void applyHeaderStyles(List<Map<String, Object>> styles, LayoutMetrics m) {
        // 默认单元格样式：全表设置字体 + 前景色 + 细边框，确保无显式样式的单元格也有边框线
        styles.add(StyleBuilder.of().font(FONT_DATA).fg(DATA_FG)
                .vAlign(VA_CENTER)
                .thinBorder(BORDER_COLOR)
                .build(0, 0, m.totalRows, m.totalCols));

        // 维度表头样式
        styles.add(StyleBuilder.of().bg(HDR_BG).fg(HDR_FG).font(FONT_HEADER)
                .hAlign(HA_CENTER)
                .build(0, 0, m.headerRows, m.fixedColCount));

        // 分组表头配色
        for (int gi = 0; gi < m.groupCount; gi++) {
            // Groups cycle through the palette rows by index: groups 0 and 2 take the first row,
            // group 1 the second.
            String[] palette = GROUP_PALETTE[gi % GROUP_PALETTE.length];
            int startCol = m.fixedColCount + gi * m.colsPerGroup;
            // Row 0 carries the group title across all colsPerGroup columns.
            styles.add(StyleBuilder.of().bg(palette[0]).fg(palette[2]).font(FONT_HEADER)
                    .hAlign(HA_CENTER)
                    .build(0, startCol, 1, m.colsPerGroup));
            // With three header rows, row 1 keeps the group palette with the header font, and row
            // 2 uses the dimension-header background with the data font. With two rows only row 1
            // is styled, in the data font; with one row nothing below the title is styled.
            if (m.headerRows == 3) {
                styles.add(StyleBuilder.of().bg(palette[1]).fg(DATA_FG).font(FONT_HEADER)
                        .hAlign(HA_CENTER)
                        .build(1, startCol, 1, m.colsPerGroup));
                styles.add(StyleBuilder.of().bg(HDR_BG).fg(DATA_FG).font(FONT_DATA)
                        .hAlign(HA_CENTER)
                        .build(2, startCol, 1, m.colsPerGroup));
            } else if (m.headerRows > 1) {
                styles.add(StyleBuilder.of().bg(palette[1]).fg(DATA_FG).font(FONT_DATA)
                        .hAlign(HA_CENTER)
                        .build(1, startCol, 1, m.colsPerGroup));
            }
        }
    }

    /** 数据区样式：交替底色 + 居中（维度列）+ 居右（指标列）。 */
    private static void applyDataAreaStyles(List<Map<String, Object>> styles, LayoutMetrics m) {
        // Counted from the first data row to the sheet end, so aggregate rows inside or after the
        // data section are included.
        int dataRowCount = m.totalRows - m.dataRowStart;
        // rowKeys must be non-null here; an empty list or missing mapping skips every data-area
        // entry.
        if (m.rowKeys.isEmpty() || m.riToActualRow == null) {
            return;
        }

        // 按首个维度值分组，各组交替底色
        String prevGroup = m.rowMap.get(m.rowKeys.get(0))[0];
        int groupStartRi = 0;
        int colorIdx = 0;
        // The loop runs one past the last key, and the null sentinel there flushes the final band.
        // Example: first values A, A, B on sheet rows 2, 3, 5 give a band over rows 2–3 in colour
        // A and one on row 5 in colour B.
        for (int ri = 1; ri <= m.rowKeys.size(); ri++) {
            String curGroup = ri < m.rowKeys.size() ? m.rowMap.get(m.rowKeys.get(ri))[0] : null;
            if (curGroup == null || !curGroup.equals(prevGroup)) {
                // A band spans every sheet row between its first and last data row, so an
                // aggregate row placed among them falls inside it.
                int startRow = m.riToActualRow[groupStartRi];
                int endRow = m.riToActualRow[ri - 1];
                int span = endRow - startRow + 1;
                // The colour alternates per band, not per row.
                String bg = (colorIdx % 2 == 0) ? DATA_GROUP_BG_A : DATA_GROUP_BG_B;
                styles.add(StyleBuilder.of().bg(bg).build(startRow, 0, span, m.totalCols));
                colorIdx++;
                groupStartRi = ri;
                prevGroup = curGroup;
            }
        }

        // Dimension columns are centred across the whole data section.
        if (m.fixedColCount > 0) {
            styles.add(StyleBuilder.of().hAlign(HA_CENTER)
                    .build(m.dataRowStart, 0, dataRowCount, m.fixedColCount));
        }

        // At least one block is styled even when groupCount is 0, so the columns right after the
        // fixed ones are still right-aligned.
        int gc = Math.max(m.groupCount, 1);
        for (int gi = 0; gi < gc; gi++) {
            int startCol = m.fixedColCount + gi * m.colsPerGroup;
            if (m.colsPerGroup > 0) {
                styles.add(StyleBuilder.of().hAlign(HA_RIGHT)
                        .build(m.dataRowStart, startCol, dataRowCount, m.colsPerGroup));
            }
        }
    }

    /** 聚合行样式：小计/总计行配色 + 整行右对齐 + 总计标签居中。 */
    private static void applyAggRowStyles(List<Map<String, Object>> styles, LayoutMetrics m) {
        // Each entry is {sheet row, 1 for a total row, any other value for a subtotal row}.
        for (int[] rangeInfo : m.subtotalRowRanges) {
            int rowIdx = rangeInfo[0];
            boolean isTotal = rangeInfo[1] == 1;
            String bg = isTotal ? TOTAL_BG : SUBTOTAL_BG;
            String fg = isTotal ? TOTAL_FG : SUBTOTAL_FG;
            String font = isTotal ? FONT_TOTAL : FONT_DATA;
            // The whole row gets its own colours, font, border and right alignment.
            styles.add(StyleBuilder.of().bg(bg).fg(fg).font(font)
                    .hAlign(HA_RIGHT).vAlign(VA_CENTER)
                    .thinBorder(BORDER_COLOR)
                    .build(rowIdx, 0, 1, m.totalCols));
            // Total rows additionally get a centred entry over the fixed columns.
            if (isTotal) {
                styles.add(StyleBuilder.of().hAlign(HA_CENTER).bg(bg).fg(fg).font(font)
                        .build(rowIdx, 0, 1, m.fixedColCount));
            }
        }
    }

    // ==================== 显示配置 ====================

    /**
     * 应用展示配置：可编辑列高亮、自动列宽/行高、动态列最小宽度、冻结行列。
     */
    public static void applyDisplayOptions(String spreadKey, IClientViewProxy view,
                                            PdsSpreadMatrixConfig config, LayoutMetrics m) {
        // Only the value "3" triggers the editable-column highlight; any other value, including
        // null, skips it.
        String lockMode = config.getLockMode();

        // lockMode 为 "3" 时高亮可编辑列为白色
        if ("3".equals(lockMode)) {
            highlightEditableColumns(spreadKey, view, config, m);
        }

        // 自动列宽 + 自动行高
        if (config.isAutoFit()) {
            PdsSpreadHelper.autoFitColumns(spreadKey, view);
            PdsSpreadHelper.autoFitRows(spreadKey, view);
        }

        // 为动态列设置最小列宽
        setDynamicColumnMinWidth(spreadKey, view, m);

        // 冻结行列
        int frozenCols = config.getFrozenColumns();
        // Frozen rows are always the header row count; only the column count comes from config,
        // and 0 or less freezes nothing.
        if (frozenCols > 0) {
            PdsSpreadHelper.freezeSheet(spreadKey, view, m.headerRows, frozenCols);
        }
    }

    /**
     * 给所有动态列（{@code idx >= fixedColCount}）下发一条最小列宽指令。
     * <p>
     * 仅在全表列数超过动态区起点时生效。
     */
    private static void setDynamicColumnMinWidth(String spreadKey, IClientViewProxy view, LayoutMetrics m) {
        // Nothing is sent when no column lies past the fixed ones.
        if (m.totalCols <= m.fixedColCount) {
            return;
        }
        // Example: 3 fixed columns in a 7-column sheet send indices 3, 4, 5 and 6 with width 80 in
        // one setColumnsWidth call. This call is issued after any auto-fit.
        int dynamicColCount = m.totalCols - m.fixedColCount;
        Object[] colIndices = new Object[dynamicColCount];
        for (int i = 0; i < dynamicColCount; i++) {
            colIndices[i] = m.fixedColCount + i;
        }
        Map<String, Object> widthParam = new HashMap<>(4);
        widthParam.put("index", colIndices);
        widthParam.put("num", DYNAMIC_COL_MIN_WIDTH);
        view.invokeControlMethod(spreadKey, "setColumnsWidth", new Object[]{widthParam});
    }

    /**
     * 高亮可编辑且无编辑条件的附加列为白色。
     */
    private static void highlightEditableColumns(String spreadKey, IClientViewProxy view,
                                                  PdsSpreadMatrixConfig config, LayoutMetrics m) {
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraCols = config.getExtraCols();
        // No extra columns means nothing can be highlighted.
        if (extraCols == null || extraCols.isEmpty()) {
            return;
        }
        int dataRowCount = m.totalRows - m.dataRowStart;
        if (dataRowCount <= 0) {
            return;
        }

        // As in applyDataAreaStyles, one group block is walked even when groupCount is 0.
        int gc = Math.max(m.groupCount, 1);
        // 批量收集高亮样式，一次性下发
        List<Map<String, Object>> highlightStyles = new ArrayList<>();
        for (int gi = 0; gi < gc; gi++) {
            int groupStart = m.fixedColCount + gi * m.colsPerGroup;
            for (int ei = 0; ei < extraCols.size(); ei++) {
                PdsSpreadMatrixConfig.ExtraColConfig ec = extraCols.get(ei);
                // Only columns that are editable and have a blank edit condition are whitened.
                if (ec.isEditable() && !hasEditCondition(ec)) {
                    // 附加列位于每组明细列之后；三级表头时位于每个明细之下
                    boolean threeLevel = m.headerRows == 3 && m.detailCount > 0;
                    for (int di = 0; di < (threeLevel ? m.detailCount : 1); di++) {
                        // Three-level layout puts each detail's extras side by side: with
                        // groupStart 8 and 3 extras, extra 1 lands at 9 and 12. Otherwise extras
                        // follow the details once: groupStart 7, detailCount 2 and ei 1 give
                        // column 10.
                        int col = threeLevel ? groupStart + di * extraCols.size() + ei : groupStart + m.detailCount + ei;
                        highlightStyles.add(StyleBuilder.of().bg(EDITABLE_BG)
                                .build(m.dataRowStart, col, dataRowCount, 1));
                    }
                }
            }
        }
        // No call is made when no column qualifies.
        if (!highlightStyles.isEmpty()) {
            PdsSpreadHelper.setCellStyle(spreadKey, view, highlightStyles);
        }
    }

    private static boolean hasEditCondition(PdsSpreadMatrixConfig.ExtraColConfig ec) {
        // A non-blank condition means the column is left out of the white highlight.
        String cond = ec.getEditCondition();
        return PdsSpreadHelper.isNotBlank(cond);
    }

    /**
     * 构建 setStyle 条目（Map<String, Object>），每次只含单个 range。
     * <p>
     * 批量下发由 {@link PdsSpreadHelper#setCellStyle}。
     */
    static Map<String, Object> buildStyleItem(int row, int col, int rowCount, int colCount,
                                              Map<String, Object> styleProps) {
        // r and c are the start row and column; rc and cc are the row and column counts.
        Map<String, Object> range = new HashMap<>(4);
        range.put("r", row);
        range.put("c", col);
        range.put("rc", rowCount);
        range.put("cc", colCount);

        Map<String, Object> item = new HashMap<>(2);
        // The range is wrapped in a one-element array. styleProps is stored by reference, so later
        // changes to that map show up in this entry.
        item.put("range", new Map[]{range});
        item.put("style", styleProps);
        return item;
    }
}
