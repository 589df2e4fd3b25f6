/*
 * Turns a flat list of row maps into a pivot-style matrix on a Spread control. Each distinct row
 * key becomes a data row, each distinct group key a band of columns, and each detail key and
 * configured extra column a column inside that band. render runs a fixed order: parseDataLayout
 * derives keys, indexes and sizes, then the header and data builders append cell maps and insert
 * subtotal and grand-total rows. The span collector and style applier then read those same fields,
 * and lock-mode "3" cell states are applied last. Editable cells are recorded in a
 * PdsSpreadCellMapping that links each grid position back to a dataList index.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;

/**
 * 矩阵渲染器 —— 负责 setData + 全部样式 + Span + 交互属性。
 * <p>
 * 支持动态列（多级表头）和固定列两种模式。
 */
public class PdsSpreadMatrixRenderer {

    private final String spreadKey;
    private final IClientViewProxy view;
    private final PdsSpreadMatrixConfig config;
    /**
     * Rows are held by reference: the index maps store these same map objects, and fillExtraCells
     * puts aggregated extra-column values back into them while rendering.
     */
    private final List<Map<String, Object>> dataList;

    // 解析后的行列数据 —— 使用 LinkedHashMap 保持插入顺序 + O(1) 查找
    private LinkedHashMap<String, String[]> rowMap;        // rowKey → 行字段显示值
    /**
     * Filled only on the first occurrence of a row key, so later dataList rows with the same key
     * never change the raw values a fixed column shows.
     */
    private LinkedHashMap<String, Object[]> rawRowMap;     // key → 原始字段值(保留Number类型)
    private LinkedHashMap<String, String> groupMap;        // groupKey → groupFieldValue
    private LinkedHashMap<String, String> detailMap;       // detailKey → detailFieldValue
    /**
     * Later puts overwrite, so this keeps the last dataList row seen for each key; with no group
     * config the key starts with an empty group part, e.g. "|R1|D1".
     */
    private Map<String, Map<String, Object>> dataIndex;    // "gKey|rKey|dKey" → dataRow
    /**
     * Ignores the detail part, so one row per group and row key (the last one indexed) stands for
     * the whole band of that data row.
     */
    private Map<String, Map<String, Object>> groupIndex;   // "gKey|rKey" → dataRow
    // dataList 索引映射（用于单元格映射到 dataList 行索引）
    private Map<String, Integer> dataListIndexMap;         // "gKey|rKey|dKey" → dataList 行索引
    /**
     * Filled with putIfAbsent, so unlike groupIndex this keeps the first dataList index for a
     * group and row key.
     */
    private Map<String, Integer> groupListIndexMap;        // "gKey|rKey" → dataList 行索引
    /**
     * Created anew at the start of each render and null before the first one.
     */
    private PdsSpreadCellMapping cellMapping;              // 单元格映射

    // 行列索引 —— 使用有序 List
    private List<String> rowKeys;
    private List<String> groupKeys;
    private List<String> detailKeys;
    /** 值列的明细键：无明细且无附加列时，分组唯一列取空明细键的行 */
    private List<String> valueKeys;

    /**
     * Equals the number of row fields; dynamic columns begin at this column index.
     */
    private int fixedColCount;
    /**
     * Width of one group band: detail plus extra count in two-level mode, detail count times
     * max(extra count, 1) in three-level mode, and never below 1.
     */
    private int colsPerGroup;
    private int totalCols;
    private int headerRows;
    /**
     * Always equal to headerRows, so data rows begin directly under the header.
     */
    private int dataRowStart;
    private boolean isThreeLevel; // 是否三级表头模式
    /**
     * Its size is the number of extra rows added to the sheet height in render and
     * buildLayoutMetrics.
     */
    private List<int[]> subtotalRowRanges = new ArrayList<>(); // [rowIdx, 类型]: 0=小计, 1=合计

    // riToActualRow: rowKey index → 实际行索引 (与 buildDataRows 布局一致)
    private int[] riToActualRow;

    // 条件单元格追踪(lockMode=3 时在 render() 末尾统一设置):
    // conditionalUnlockCells: 满足 editCondition 的可编辑非控件单元格 —— 解锁(白底)。
    // conditionalLockCells: 有 editCondition 但不满足的可编辑单元格 —— 通过
    //          PdsSpreadHelper.batchSetCellState 显式锁定。
    private List<int[]> conditionalUnlockCells = new ArrayList<>();
    /**
     * Both lists are filled by trackConditionalCells in every lock mode but are only applied in
     * render when lockMode is "3".
     */
    private List<int[]> conditionalLockCells = new ArrayList<>();

    // 数据区结束行（不含末尾合计行），Span 收集需要用这个边界而非 totalRows
    private int dataSectionEndRow;


    /**
     * Only stores references; all parsing and building happens in render, so dataList and config
     * must be populated before render is called.
     */
    public PdsSpreadMatrixRenderer(String spreadKey, IClientViewProxy view,
                                   PdsSpreadMatrixConfig config,
                                   List<Map<String, Object>> dataList) {
        this.spreadKey = spreadKey;
        this.view = view;
        this.config = config;
        this.dataList = dataList;
    }

    /**
     * 渲染矩阵表格到 Spread 控件。
     */
    public void render() {
        // A fresh mapping per render; the data-row helpers add a CellRef to it as each editable
        // cell is created.
        this.cellMapping = new PdsSpreadCellMapping();
        // Must run first: every later step reads the keys, indexes, column counts and header row
        // count it sets.
        parseDataLayout();

        // 构建单元格数据
        List<Map<String, Object>> cells = new ArrayList<>();
        buildHeaderCells(cells);
        // Builds data, subtotal and grand-total rows and fills riToActualRow, subtotalRowRanges
        // and dataSectionEndRow, which collectSpans and the style metrics read afterwards.
        buildAllDataRows(cells);

        // 收集 Span
        List<Map<String, Object>> spans = collectSpans();

        // setData（总行数含小计/合计行）
        int totalRows = dataRowStart + rowKeys.size() + subtotalRowRanges.size();
        // The sheet height counts header, data and aggregate rows, e.g. 2 header rows, 5 row keys,
        // 2 subtotals and a grand total give 2 + 5 + 3 = 10 rows.
        PdsSpreadHelper.setSheetData(spreadKey, view, cells, spans, totalRows, totalCols);

        // 应用所有样式
        PdsSpreadStyleApplier.LayoutMetrics metrics = buildLayoutMetrics();
        // Styling uses the same layout numbers as the cell builders, so both must stay in step
        // when the layout changes.
        PdsSpreadStyleApplier.applyStyles(spreadKey, view, metrics);
        // 应用 Spread 显示选项
        PdsSpreadStyleApplier.applyDisplayOptions(spreadKey, view, config, metrics);

        // 在样式应用之后批量设置条件单元格的锁定状态
        if ("3".equals(config.getLockMode())) {
            // Runs after styling so the white background and unlocked state set here are not
            // overwritten by the style pass.
            if (!conditionalUnlockCells.isEmpty()) {
                PdsSpreadHelper.batchSetCellState(spreadKey, view, conditionalUnlockCells, "#FFFFFF", false);
            }
            // Cells whose edit condition failed are locked with a grey background in one batch.
            if (!conditionalLockCells.isEmpty()) {
                // 灰底 #E8E8E8 锁定
                PdsSpreadHelper.batchSetCellState(spreadKey, view, conditionalLockCells, "#E8E8E8", true);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  数据解析
    // ═══════════════════════════════════════════════════════════

    /**
     * 解析数据列表，提取行/列维度。
     */
    private void parseDataLayout() {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        PdsSpreadMatrixConfig.ColGroupConfig colGroupCfg = config.getColGroup();
        PdsSpreadMatrixConfig.ColDetailConfig colDetailCfg = config.getColDetail();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        // 使用 LinkedHashMap 保持插入顺序
        rowMap = new LinkedHashMap<>();
        rawRowMap = new LinkedHashMap<>();
        groupMap = new LinkedHashMap<>();
        detailMap = new LinkedHashMap<>();
        // At least 16 so small lists still get a reasonable initial hash map size.
        int capacity = Math.max(dataList.size(), 16); // 预估容量，避免扩容
        dataIndex = new HashMap<>(capacity);
        groupIndex = new HashMap<>(capacity);
        dataListIndexMap = new HashMap<>(capacity);
        groupListIndexMap = new HashMap<>(capacity);

        // 扫描数据：去重并建立索引
        for (int rowIdx = 0; rowIdx < dataList.size(); rowIdx++) {
            Map<String, Object> row = dataList.get(rowIdx);
            String[] rowValues = new String[rowFieldsCfg.size()];
            String rowKey = PdsSpreadHelper.buildRowKey(row, rowFieldsCfg, rowValues);
            // putIfAbsent keeps the display values of the first row with this key; later
            // duplicates only add entries to the indexes below.
            rowMap.putIfAbsent(rowKey, rowValues);
            // 同步存储原始值(保留Number类型)
            if (!rawRowMap.containsKey(rowKey)) {
                Object[] rawValues = new Object[rowFieldsCfg.size()];
                for (int i = 0; i < rowFieldsCfg.size(); i++) {
                    rawValues[i] = row.get(rowFieldsCfg.get(i).getFieldKey());
                }
                rawRowMap.put(rowKey, rawValues);
            }

            // An empty group key means one band with no group field.
            String gKey = "";
            if (colGroupCfg != null) {
                gKey = PdsSpreadHelper.buildGroupKey(row, colGroupCfg);
                groupMap.putIfAbsent(gKey, PdsSpreadHelper.strVal(row.get(colGroupCfg.getFieldKey())));
            } else if (colDetailCfg != null || (extraColsCfg != null && !extraColsCfg.isEmpty())) {
                // No group field but details or extras exist: one band under the empty key with a
                // blank header. With none of the three configured, groupMap stays empty and no
                // dynamic cells are written, although totalCols still reserves one column.
                groupMap.putIfAbsent(gKey, "");
            }
            // Rows with an empty detail key add no detail column; they can still be read through
            // the empty value key when valueKeys falls back to it.
            String dKey = PdsSpreadHelper.buildDetailKey(row, colDetailCfg);
            if (!dKey.isEmpty()) {
                detailMap.putIfAbsent(dKey, PdsSpreadHelper.strVal(row.get(
                        colDetailCfg != null ? colDetailCfg.getFieldKey() : null)));
            }

            // Every dataList row is indexed, duplicates included, so its position can be recorded
            // in the cell mapping.
            indexDataRow(rowKey, gKey, dKey, row, rowIdx);
        }

        // 有序 List
        rowKeys = new ArrayList<>(rowMap.keySet());
        groupKeys = new ArrayList<>(groupMap.keySet());
        detailKeys = new ArrayList<>(detailMap.keySet());
        // With no detail and no extra columns each band has one value column that reads the row
        // indexed under an empty detail key; with extras but no details the value part is empty
        // and the band holds only extra columns.
        valueKeys = detailKeys.isEmpty() && (extraColsCfg == null || extraColsCfg.isEmpty())
                ? Collections.singletonList("") : detailKeys;

        fixedColCount = rowFieldsCfg.size();
        int detailCount = detailKeys.size();
        int extraCount = (extraColsCfg != null) ? extraColsCfg.size() : 0;

        // 三级表头模式: 每个子列下展开 extraCount 个附列
        this.isThreeLevel = config.isThreeLevel();
        if (isThreeLevel) {
            // E.g. 3 details and 2 extras give 6 columns per band here, against 5 in two-level
            // mode.
            colsPerGroup = detailCount * Math.max(extraCount, 1);
        } else {
            colsPerGroup = detailCount + extraCount;
        }

        // Keeps at least one column per band, e.g. when three-level mode finds no detail keys.
        if (colsPerGroup == 0) {
            colsPerGroup = 1;
        }

        // At least one band is counted even with no groups. E.g. 2 row fields and 4 groups of 5
        // columns give 2 + 4 * 5 = 22 columns.
        int groupCount = Math.max(groupKeys.size(), 1);
        totalCols = fixedColCount + groupCount * colsPerGroup;

        // 表头行数
        headerRows = computeHeaderRows(colDetailCfg, extraColsCfg, rowFieldsCfg);
        // Subtotal and grand-total rows are placed after the data rows by the builders, not by
        // this offset.
        dataRowStart = headerRows;
    }

    /**
     * 将数据行添加到索引结构。
     */
    private void indexDataRow(String rowKey, String gKey, String dKey,
                              Map<String, Object> row, int rowIdx) {
        // Composite key "group|row|detail", e.g. "G1|R1|D1".
        String dataKey = gKey + SEP + rowKey + SEP + dKey;
        String groupRowKey = gKey + SEP + rowKey;
        // Later rows with the same composite key overwrite earlier ones in both dataIndex and
        // dataListIndexMap.
        dataIndex.put(dataKey, row);
        dataListIndexMap.put(dataKey, rowIdx);
        groupIndex.put(groupRowKey, row);
        // First index wins here, while groupIndex above keeps the latest row.
        groupListIndexMap.putIfAbsent(groupRowKey, rowIdx);
    }

    /**
     * 计算表头行数。
     */
    private int computeHeaderRows(PdsSpreadMatrixConfig.ColDetailConfig colDetailCfg,
                                  List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg,
                                  List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg) {
        // Relies on isThreeLevel and detailKeys being set before this call in parseDataLayout.
        if (isThreeLevel) {
            return 3;
        }
        // A detail config that produced no detail keys does not count as having details.
        boolean hasDetail = colDetailCfg != null && !detailKeys.isEmpty();
        boolean hasExtra = extraColsCfg != null && !extraColsCfg.isEmpty();

        // 检查 rowFields 是否有 headerGroup
        boolean hasRowGroups = hasRowHeaderGroups(rowFieldsCfg);

        // Only a plain layout with no detail columns, extra columns or row-field groups gets a
        // single header row.
        if (!hasDetail && !hasExtra && !hasRowGroups) {
            return 1;  // 全单行无组头
        }
        return 2;
    }

    /**
     * 检查行字段中是否有表头分组。
     */
    private boolean hasRowHeaderGroups(List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg) {
        for (PdsSpreadMatrixConfig.RowFieldConfig rf : rowFieldsCfg) {
            if (PdsSpreadHelper.isNotBlank(rf.getHeaderGroup())) {
                return true;
            }
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════
    //  表头构建
    // ═══════════════════════════════════════════════════════════

    /**
     * 构建表头区域单元格。
     */
    private void buildHeaderCells(List<Map<String, Object>> cells) {
        // 固定列头
        buildFixedColHeaders(cells);
        // 一级组头行
        buildGroupHeaders(cells);
        // 二级子列头行
        buildDetailHeaders(cells);
    }

    /**
     * 构建固定列表头。
     * <p>
     * 支持两级表头：当 headerRows > 1 且 rowFields 有 headerGroup 时，使用第一行写组名、第二行写字段名。
     * 否则每个字段名写在第 0 行各自的列上。
     * </p>
     */
    private void buildFixedColHeaders(List<Map<String, Object>> cells) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        boolean hasRowGroups = hasRowHeaderGroups(rowFieldsCfg);

        // When any row field has a group, computeHeaderRows returns at least 2, so this branch is
        // taken whenever row-field groups exist.
        if (headerRows > 1 && hasRowGroups) {
            // 两级: 第一行写组名（首次出现才写，合并重复），第二行写字段名
            int i = 0;
            // Walks runs of adjacent fields and writes a group name once at the first column of
            // its run. E.g. groups X, X, blank, Y write X at column 0, the label of field 2 at
            // column 2 and Y at column 3.
            while (i < rowFieldsCfg.size()) {
                String group = rowFieldsCfg.get(i).getHeaderGroup();
                if (PdsSpreadHelper.isNotBlank(group)) {
                    cells.add(PdsSpreadHelper.buildCell(0, i, group));
                    // 跳过同组的其余字段
                    while (i < rowFieldsCfg.size()
                            && group.equals(rowFieldsCfg.get(i).getHeaderGroup())) {
                        i++;
                    }
                } else {
                    // 无组: 组头行也写字段名
                    cells.add(PdsSpreadHelper.buildCell(0, i,
                            rowFieldsCfg.get(i).getHeaderLabel()));
                    i++;
                }
            }
            // 第二行写字段名
            for (int fi = 0; fi < rowFieldsCfg.size(); fi++) {
                // Every field label goes to row 1, including ungrouped fields whose label was also
                // written in row 0.
                cells.add(PdsSpreadHelper.buildCell(1, fi,
                        rowFieldsCfg.get(fi).getHeaderLabel()));
            }
        } else {
            // 单级: 每个字段写在第 0 行
            for (int i = 0; i < rowFieldsCfg.size(); i++) {
                cells.add(PdsSpreadHelper.buildCell(0, i,
                        rowFieldsCfg.get(i).getHeaderLabel()));
            }
        }
    }

    /**
     * 构建一级组头行。
     */
    private void buildGroupHeaders(List<Map<String, Object>> cells) {
        for (int gi = 0; gi < groupKeys.size(); gi++) {
            // The group name sits in the first column of its band, e.g. with 2 fixed columns and 5
            // columns per group, group 1 starts at column 7.
            int startCol = fixedColCount + gi * colsPerGroup;
            cells.add(PdsSpreadHelper.buildCell(0, startCol, groupMap.get(groupKeys.get(gi))));
        }
    }

    /**
     * 构建二级/三级子列头行。
     * <p>
     * 三级表头(headerRows==3): 行0=一级组头, 行1=二级子列头, 行2=三级附列头。
     * 二级表头(headerRows==2): 行0=一级组头, 行1=子列头+附列头混合。
     * </p>
     */
    private void buildDetailHeaders(List<Map<String, Object>> cells) {
        // A single header row has no detail or extra header cells.
        if (headerRows <= 1) {
            return;
        }

        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        if (headerRows == 3) {
            // 三级表头: 每个子列下重复全部附列
            // 行0: 一级组头(合并多列)
            // 行1: 二级子列头
            // 行2: 三级附列头
            int extraCount = (extraColsCfg != null) ? extraColsCfg.size() : 0;
            // Matches colsPerGroup = detailCount * max(extraCount, 1) from parseDataLayout, so
            // each detail spans its extras.
            int colsPerDetail = (extraCount > 0) ? extraCount : 1;

            for (int gi = 0; gi < groupKeys.size(); gi++) {
                int groupStartCol = fixedColCount + gi * colsPerGroup;

                // E.g. with 2 extras, detail 1 of a band starting at column 7 begins at column 9,
                // and its extra labels go to columns 9 and 10 in row 2.
                for (int di = 0; di < detailKeys.size(); di++) {
                    // 每个子列占 colsPerDetail 列
                    int detailStartCol = groupStartCol + di * colsPerDetail;
                    // 第1行: 子列头(写在detailStartCol位置)
                    cells.add(PdsSpreadHelper.buildCell(1, detailStartCol,
                            detailMap.get(detailKeys.get(di))));
                    // 第2行: 附列头(每列展开)
                    if (extraColsCfg != null) {
                        for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                            cells.add(PdsSpreadHelper.buildCell(2, detailStartCol + ei,
                                    extraColsCfg.get(ei).getHeaderLabel()));
                        }
                    }
                }
            }
        } else {
            // 二级表头: 第1行=子列+附列混合
            for (int gi = 0; gi < groupKeys.size(); gi++) {
                int startCol = fixedColCount + gi * colsPerGroup;
                for (int di = 0; di < detailKeys.size(); di++) {
                    // Detail headers come first in the band, one column each.
                    cells.add(PdsSpreadHelper.buildCell(1, startCol + di,
                            detailMap.get(detailKeys.get(di))));
                }
                if (extraColsCfg != null) {
                    for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                        // Extra headers follow all detail columns, e.g. with 3 details they start
                        // at startCol + 3.
                        cells.add(PdsSpreadHelper.buildCell(1, startCol + detailKeys.size() + ei,
                                extraColsCfg.get(ei).getHeaderLabel()));
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  数据行构建
    // ═══════════════════════════════════════════════════════════

    /**
     * 构建所有数据行（含子合计和总合计）。
     * <p>
     * 如果 totalConfigs 包含类型 3（子合计），按 groupBy 分组插入子合计行。
     * 如果包含类型 2（总合计），在末尾插入总合计行。
     */
    private void buildAllDataRows(List<Map<String, Object>> cells) {
        List<PdsSpreadFullConfig.TotalConfig> totalCfgs = config.getTotalConfigs();
        // Type "3" selects subtotals and type "2" the grand total; the builders below treat a null
        // result as not configured.
        PdsSpreadFullConfig.TotalConfig subtotalCfg =
                PdsSpreadFullConfig.TotalConfig.findByType(totalCfgs, "3"); // 子合计
        PdsSpreadFullConfig.TotalConfig grandTotalCfg =
                PdsSpreadFullConfig.TotalConfig.findByType(totalCfgs, "2"); // 总合计

        int currentActualRow;
        // riToActualRow: rowKey index → 实际行索引 (用于 buildDataRow 中计算正确的行位置)
        riToActualRow = new int[rowKeys.size()];

        if (subtotalCfg != null) {
            currentActualRow = buildDataRowsWithSubtotals(cells, subtotalCfg);
        } else {
            currentActualRow = buildDataRowsSimple(cells);
        }
        // 记录数据区结束行（合计行之前），用于 Span 收集
        dataSectionEndRow = currentActualRow - 1;

        // 总合计行
        if (grandTotalCfg != null) {
            // The grand total sits one row past dataSectionEndRow, which is recorded first so span
            // collection stops above it.
            String label = ResManager.loadKDString("合计", "PdsSpreadMatrixRenderer_0", "scm-pds-common");
            // The total covers row key indexes 0 to size - 1; with no row keys this is -1, giving
            // an empty range.
            int lastDataRi = rowKeys.size() - 1;
            buildAggRow(cells, currentActualRow, label, 0, lastDataRi, grandTotalCfg.getAggType());
            // Kind 1 marks the grand total in subtotalRowRanges.
            subtotalRowRanges.add(new int[]{currentActualRow, 1});  // 1=合计
        }
    }

    /**
     * 构建带子合计的数据行。
     *
     * @return 最终的 currentActualRow（含子合计行后的位置）
     */
    private int buildDataRowsWithSubtotals(List<Map<String, Object>> cells,
                                           PdsSpreadFullConfig.TotalConfig subtotalCfg) {
        String groupByField = subtotalCfg.getGroupBy();
        String subtotalAggType = subtotalCfg.getAggType();
        // Falls back to the first row field when groupBy matches none.
        int groupFieldIdx = getRowFieldIndex(groupByField);
        String subtotalSuffix = ResManager.loadKDString("小计", "PdsSpreadMatrixRenderer_1", "scm-pds-common");

        int currentActualRow = dataRowStart;
        int ri = 0;
        // Groups are runs of adjacent row keys sharing the display value at the group field;
        // rowKeys keep first-appearance order, so a value that comes back after another one starts
        // a new run. E.g. dataRowStart 2 and values A, A, B: data at rows 2 and 3, A subtotal at
        // 4, B data at 5, B subtotal at 6, and 7 is returned.
        while (ri < rowKeys.size()) {
            // 找到同组的起始和结束
            String currentGroupVal = rowMap.get(rowKeys.get(ri))[groupFieldIdx];
            int groupStart = ri;
            while (ri < rowKeys.size()) {
                String[] rf = rowMap.get(rowKeys.get(ri));
                // The break leaves ri on the first row of the next run so the outer loop starts
                // the next group there.
                if (!rf[groupFieldIdx].equals(currentGroupVal)) break;
                // 记录 ri→actualRow 映射
                riToActualRow[ri] = currentActualRow;
                buildDataRow(cells, ri, currentActualRow);
                ri++;
                currentActualRow++;
            }
            // 插入子合计行
            String label = currentGroupVal + subtotalSuffix;
            // The range is the inclusive row key indexes of this run, not sheet rows.
            buildAggRow(cells, currentActualRow, label, groupStart, ri - 1, subtotalAggType);
            subtotalRowRanges.add(new int[]{currentActualRow, 0});  // 0=小计
            // Each subtotal row pushes every later data row down by one.
            currentActualRow++;
        }
        return currentActualRow;
    }

    /**
     * 构建简单数据行（无子合计）。
     *
     * @return 最终的 currentActualRow
     */
    private int buildDataRowsSimple(List<Map<String, Object>> cells) {
        for (int ri = 0; ri < rowKeys.size(); ri++) {
            // No aggregate rows in between, so each row key sits at dataRowStart plus its index.
            riToActualRow[ri] = dataRowStart + ri;
            buildDataRow(cells, ri, riToActualRow[ri]);
        }
        // First row after the data block, where a grand total goes if configured.
        return dataRowStart + rowKeys.size();
    }

    /**
     * 构建单个数据行。
     */
    private void buildDataRow(List<Map<String, Object>> cells, int ri, int actualRow) {
        String rKey = rowKeys.get(ri);
        String[] rowValues = rowMap.get(rKey);
        Object[] rawValues = rawRowMap.get(rKey);

        // 固定列值
        fillFixedColumns(cells, actualRow, rowValues, rawValues);

        // 动态列值 + 显式锁
        fillDynamicColumns(cells, actualRow, rKey);
    }

    /**
     * 填充固定列单元格(列头字段值)。
     */
    private void fillFixedColumns(List<Map<String, Object>> cells, int actualRow,
                                  String[] rowValues, Object[] rawValues) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFields = config.getRowFields();
        for (int fi = 0; fi < fixedColCount; fi++) {
            PdsSpreadMatrixConfig.RowFieldConfig rfc = rowFields.get(fi);
            String fmt = rfc.getFormat();
            // 有格式的数字字段使用原始值
            Object cellValue = rowValues[fi];
            // The raw Number is used only when a format is set, so the Spread formatter works on a
            // number; otherwise the display string is shown.
            if (fmt != null && !fmt.isEmpty() && rawValues != null && rawValues[fi] instanceof Number) {
                cellValue = rawValues[fi];
            }
            // Boolean 转显示文本
            if (rawValues != null && rawValues[fi] instanceof Boolean) {
                // Booleans always become display text, even with a format, because this check runs
                // after the number one.
                cellValue = PdsSpreadDisplayConverter.toBooleanDisplay(rawValues[fi]);
            }
            // Fixed columns are always locked, whatever the lock mode.
            cells.add(new PdsSpreadControlHelper.CellBuilder(actualRow, fi, cellValue)
                    .formatter(fmt).locked(true).build());
        }
    }

    /**
     * 填充动态列单元格(每个组下的detail列 + extra列), 含控件+单元格映射+锁控制。
     */
    private void fillDynamicColumns(List<Map<String, Object>> cells, int actualRow, String rKey) {
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();
        String valKey = config.getValueKey();

        for (int gi = 0; gi < groupKeys.size(); gi++) {
            String gKey = groupKeys.get(gi);
            int groupStartCol = fixedColCount + gi * colsPerGroup;

            // The three-level layout applies only with both details and extras; three-level mode
            // without extras uses the two-level builders, where one column per detail lines up
            // with colsPerDetail = 1.
            if (headerRows == 3 && !detailKeys.isEmpty()
                    && extraColsCfg != null && !extraColsCfg.isEmpty()) {
                // 三级表头: 按detail分组列, 每组下extraCount个附列
                int extraCount = extraColsCfg.size();
                for (int di = 0; di < detailKeys.size(); di++) {
                    String dKey = detailKeys.get(di);
                    // Each detail block is extraCount columns wide, matching the header and
                    // aggregate-row arithmetic.
                    int detailStartCol = groupStartCol + di * extraCount;
                    String compositeKey = gKey + SEP + rKey + SEP + dKey;
                    // May be null; fillExtraCellsFromRow then writes empty cells whose condition
                    // counts as unmet.
                    Map<String, Object> dataRow = dataIndex.get(compositeKey);
                    fillExtraCellsFromRow(cells, actualRow, rKey, gKey, dKey,
                            detailStartCol, extraColsCfg, dataRow, compositeKey);
                }
            } else {
                // 二级/单级表头
                fillDetailCells(cells, actualRow, rKey, gKey, groupStartCol, valKey);
                // Extras are placed after the detail columns of the same band and read from the
                // group-level row.
                fillExtraCells(cells, actualRow, rKey, gKey, groupStartCol, extraColsCfg);
            }
        }
    }

    /**
     * 填充 detail 值列单元格(含单元格映射+锁控制)。
     */
    private void fillDetailCells(List<Map<String, Object>> cells, int actualRow,
                                 String rKey, String gKey, int startCol,
                                 String valKey) {
        String valFormat = config.getValueFormat();
        // Value cells are editable only in lock mode "2"; every other mode locks them.
        boolean detailLocked = !"2".equals(config.getLockMode());
        for (int di = 0; di < valueKeys.size(); di++) {
            String dKey = valueKeys.get(di);
            String compositeKey = gKey + SEP + rKey + SEP + dKey;
            // Null when this group, row and detail combination has no dataList row; the cell is
            // then written empty.
            Map<String, Object> row = dataIndex.get(compositeKey);

            int col = startCol + di;
            cells.add(new PdsSpreadControlHelper.CellBuilder(
                    actualRow, col, row != null ? row.get(valKey) : null)
                    .formatter(valFormat).locked(detailLocked).build());

            // 单元格映射
            if (cellMapping != null) {
                // -1 marks a grid cell with no backing dataList row, and its original value string
                // is then empty.
                Integer idx = dataListIndexMap.get(compositeKey);
                Object rawVal = row != null ? row.get(valKey) : null;
                cellMapping.addEditable(new PdsSpreadCellMapping.CellRef(
                        actualRow, col, idx != null ? idx : -1,
                        rKey, gKey, dKey, valKey,
                        rawVal != null ? rawVal.toString() : ""));
            }
        }
    }

    /**
     * 从dataRow填充三级表头extra列单元格。
     *
     * @param dataRow 已由调用者通过compositeKey获取的dataRow，null表示compositeKey找不到
     */
    private void fillExtraCellsFromRow(List<Map<String, Object>> cells, int actualRow,
                                       String rKey, String gKey, String dKey,
                                       int startCol,
                                       List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg,
                                       Map<String, Object> dataRow, String compositeKey) {
        String lockMode = config.getLockMode();

        for (int ei = 0; ei < extraColsCfg.size(); ei++) {
            PdsSpreadMatrixConfig.ExtraColConfig ec = extraColsCfg.get(ei);
            int col = startCol + ei;
            String cond = ec.getEditCondition();
            // Unmet whenever there is no data row or the condition is blank, so such cells never
            // go to the unlock list.
            boolean conditionMet = dataRow != null && PdsSpreadHelper.isNotBlank(cond)
                    && PdsSpreadHelper.evaluateEditCondition(cond, dataRow);
            boolean cellLocked = !isUnlocked(lockMode, ec, conditionMet);
            Object value = (dataRow != null) ? dataRow.get(ec.getFieldKey()) : null;

            // 三级表头也支持下拉框/复选框
            String dataType = ec.getDataType();
            // dataType "7" is handled as boolean and "9" as combo, matching the variable names.
            boolean isBoolean = "7".equals(dataType);
            boolean isCombo = "9".equals(dataType);
            // 仅未锁定的下拉框/复选框为交互控件
            boolean isInteractive = !cellLocked && (isCombo || isBoolean);

            // 锁定的条件可编辑文本列清空值
            if (cellLocked && ec.isEditable() && PdsSpreadHelper.isNotBlank(cond) && !isCombo && !isBoolean) {
                // Editable text columns with a condition show nothing while locked; combo and
                // boolean cells keep their value.
                value = null;
            }

            // Conversion runs after the clearing step, so a cleared value passes through the
            // converter as null.
            value = convertDisplayValue(value, isBoolean, isCombo, ec);

            cells.add(buildExtraCell(actualRow, col, value, ec, isBoolean, isCombo, isInteractive, cellLocked, cond));

            // 三级表头也需要 CellRef 映射
            if (cellMapping != null && ec.isEditable()) {
                Integer idx = dataListIndexMap.get(compositeKey);
                // Uses the dataList index of this detail's row and records the converted value, so
                // a combo or boolean cell stores its display text rather than the raw value.
                cellMapping.addEditable(new PdsSpreadCellMapping.CellRef(
                        actualRow, col, idx != null ? idx : -1,
                        rKey, gKey, dKey, ec.getFieldKey(),
                        value != null ? value.toString() : ""));
            }

            trackConditionalCells(actualRow, col, ec, conditionMet, cond, isInteractive);
        }
    }

    /**
     * 填充附加列单元格(含editCondition锁+控件+CellBuilder)。
     */
    private void fillExtraCells(List<Map<String, Object>> cells, int actualRow,
                                String rKey, String gKey, int startCol,
                                List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg) {
        if (extraColsCfg == null || extraColsCfg.isEmpty()) {
            return;
        }

        String lockMode = config.getLockMode();
        // One row per group and row key (the last indexed), shared by every extra column of this
        // band.
        Map<String, Object> groupRow = groupIndex.get(gKey + SEP + rKey);

        for (int ei = 0; ei < extraColsCfg.size(); ei++) {
            PdsSpreadMatrixConfig.ExtraColConfig ec = extraColsCfg.get(ei);
            int col = startCol + detailKeys.size() + ei;
            String cond = ec.getEditCondition();
            boolean conditionMet = groupRow != null && PdsSpreadHelper.isNotBlank(cond)
                    && PdsSpreadHelper.evaluateEditCondition(cond, groupRow);
            boolean cellLocked = !isUnlocked(lockMode, ec, conditionMet);
            // 附加列支持聚合，结果回写到 groupRow
            Object value;
            // The aggregate is taken from this row's detail values in the same band and put into
            // groupRow, the same map object held in dataList, so the caller's data carries the
            // computed value afterwards.
            if (ec.needsAggregation()) {
                value = computeExtraColAgg(rKey, gKey, ec.getAggType());
                if (value != null && groupRow != null) {
                    groupRow.put(ec.getFieldKey(), value);
                }
            } else {
                value = groupRow != null ? groupRow.get(ec.getFieldKey()) : null;
            }

            // 下拉框/复选框支持
            String dataType = ec.getDataType();
            boolean isBoolean = "7".equals(dataType);
            boolean isCombo = "9".equals(dataType);
            // 仅未锁定的下拉框/复选框为交互控件
            boolean isInteractive = !cellLocked && (isCombo || isBoolean);

            // 锁定的条件可编辑文本列清空值
            if (cellLocked && ec.isEditable() && PdsSpreadHelper.isNotBlank(cond) && !isCombo && !isBoolean) {
                value = null;
            }

            value = convertDisplayValue(value, isBoolean, isCombo, ec);

            cells.add(buildExtraCell(actualRow, col, value, ec, isBoolean, isCombo, isInteractive, cellLocked, cond));
            // Registered only for editable columns, using the group-level index and an empty
            // detail key.
            registerExtraCellMapping(actualRow, col, rKey, gKey, ec, value);
            trackConditionalCells(actualRow, col, ec, conditionMet, cond, isInteractive);
        }
    }

    /**
     * 计算附加列聚合值。
     * 遍历行的所有动态列（维度），按配置的聚合方式汇总返回。
     *
     * @param rKey 行Key
     * @param gKey 当前组Key
     * @param aggType 聚合类型("3"=AVG/"4"=MAX/"5"=MIN, 其余=SUM)
     * @return 聚合值(BigDecimal)，无可聚合列时返回null
     */
    private Object computeExtraColAgg(String rKey, String gKey, String aggType) {
        String valKey = config.getValueKey();
        // Nothing to aggregate without a value field or detail columns; the cell is then shown
        // empty.
        if (valKey == null || detailKeys.isEmpty()) return null;

        // 初始化聚合累加器
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal max = null;
        BigDecimal min = null;
        int count = 0;

        for (String dKey : detailKeys) {
            Map<String, Object> dataRow = dataIndex.get(gKey + SEP + rKey + SEP + dKey);
            if (dataRow == null) continue;
            Object raw = dataRow.get(valKey);
            if (raw == null) continue;

            BigDecimal bd = PdsSpreadHelper.toBigDecimal(raw);
            // A non-Number that converts to exactly BigDecimal.ZERO is taken as unparsable and
            // skipped, so it neither adds to the sum nor counts toward the average.
            if (BigDecimal.ZERO.equals(bd) && !(raw instanceof Number)) {
                continue; // 解析失败的非数值跳过
            }
            // 按聚合类型累加
            sum = sum.add(bd);
            if (max == null || bd.compareTo(max) > 0) max = bd;
            if (min == null || bd.compareTo(min) < 0) min = bd;
            count++;
        }

        // Null when no detail value was counted, so the caller writes nothing back and shows an
        // empty cell.
        if (count == 0) return null;

        // 根据聚合类型返回结果
        if ("3".equals(aggType)) { // AVG
            // Two decimals with HALF_UP, e.g. 10, 11, 11 give 32 / 3 = 10.666…, shown as 10.67.
            return sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
        } else if ("4".equals(aggType)) { // MAX
            return max;
        } else if ("5".equals(aggType)) { // MIN
            return min;
        } else { // 其余按 SUM
            // E.g. 10, 25, 40 give 75 for sum, 40 for max and 10 for min.
            return sum;
        }
    }

    /** Boolean 或键控值统一转显示文本，其余原样返回 */
    private Object convertDisplayValue(Object value, boolean isBoolean, boolean isCombo,
            PdsSpreadMatrixConfig.ExtraColConfig ec) {
        if (isBoolean) {
            return PdsSpreadDisplayConverter.toBooleanDisplay(value);
        }
        if (isCombo) {
            // boolean 键控值需转为 "0"/"1" 字符串
            Object comboValue = value;
            // Boolean values are turned into "1" or "0" before lookup so they can match combo
            // values.
            if (value instanceof Boolean) {
                comboValue = Boolean.TRUE.equals(value) ? "1" : "0";
            }
            // 优先使用值→显示项映射
            Map<String, String> valueToItem = ec.getComboValueToItemMap();
            // The value-to-item map is preferred; the two parallel lists are used only when no map
            // is configured.
            if (valueToItem != null) {
                return PdsSpreadDisplayConverter.toComboDisplay(comboValue, valueToItem, ec.getComboItems());
            }
            // 降级: 按下拉项和下拉值列表匹配
            return PdsSpreadDisplayConverter.toComboDisplay(comboValue, ec.getComboItems(), ec.getComboItemValues());
        }
        // 其他类型的 Boolean 也转显示文本
        if (value instanceof Boolean) {
            // Booleans in columns of any other type also become display text.
            return PdsSpreadDisplayConverter.toBooleanDisplay(value);
        }
        return value;
    }

    /**
     * 构建附加列单元格。
     * <p>
     * 交互控件(下拉框/复选框)设置为 combobox 类型；锁定状态由 resolveSpreadLocked 决定。
     * spreadLocked 语义：true = 锁定，false = 可编辑。
     */
    private Map<String, Object> buildExtraCell(int actualRow, int col, Object value,
            PdsSpreadMatrixConfig.ExtraColConfig ec,
            boolean isBoolean, boolean isCombo, boolean isInteractive,
            boolean cellLocked, String cond) {
        // Boolean and combo cells carry display text, so no number formatter is set for them.
        String cellFormatter = (isBoolean || isCombo) ? null : ec.getFormat();
        boolean spreadLocked = resolveSpreadLocked(isInteractive, ec, isCombo, isBoolean, cellLocked, cond);

        PdsSpreadControlHelper.CellBuilder builder =
                new PdsSpreadControlHelper.CellBuilder(actualRow, col, value)
                        .locked(spreadLocked)
                        .formatter(cellFormatter);
        // 下拉框
        if (isCombo && isInteractive && ec.getComboItems() != null && !ec.getComboItems().isEmpty()) {
            // A dropdown is set up only when items exist; an interactive combo without items stays
            // a plain cell.
            builder.cellType("combobox").items(ec.getComboItems());
            if (ec.getComboItemValues() != null) builder.itemValues(ec.getComboItemValues());
        }
        // 复选框(以下拉框呈现)
        if (isBoolean && isInteractive) {
            // Boolean editing is offered as a dropdown of booleanComboItems rather than a checkbox
            // cell type.
            builder.cellType("combobox").items(PdsSpreadDisplayConverter.booleanComboItems());
        }
        return builder.build();
    }

    /**
     * 决定 spreadLocked(CellBuilder.locked 语义：true=锁定，false=可编辑)。
     * 顺序：控件锁 → 文本列条件联动锁 → 默认锁。
     */
    private static boolean resolveSpreadLocked(boolean isInteractive,
                                               PdsSpreadMatrixConfig.ExtraColConfig ec,
                                               boolean isCombo, boolean isBoolean,
                                               boolean cellLocked, String cond) {
        // First matching rule wins, and interactive controls return true here.
        if (isInteractive) return true;
        // Editable text columns with a condition are left unlocked at build time whatever
        // cellLocked says; in lock mode "3" their final state comes from the batch calls at the
        // end of render.
        if (ec.isEditable() && PdsSpreadHelper.isNotBlank(cond)
                && !isCombo && !isBoolean) {
            return false;
        }
        // Every other cell keeps the lock decided by isUnlocked.
        return cellLocked;
    }

    /** 为附加列注册 CellMapping（仅可编辑列）。*/
    private void registerExtraCellMapping(int actualRow, int col, String rKey, String gKey,
                                          PdsSpreadMatrixConfig.ExtraColConfig ec, Object value) {
        if (cellMapping == null || !ec.isEditable()) {
            return;
        }
        // Group-level index (first dataList row for this group and row key), because two-level
        // extra columns are not tied to a detail.
        Integer idx = groupListIndexMap.get(gKey + SEP + rKey);
        cellMapping.addEditable(new PdsSpreadCellMapping.CellRef(
                actualRow, col, idx != null ? idx : -1,
                rKey, gKey, "", ec.getFieldKey(),
                value != null ? value.toString() : ""));
    }

    /**
     * 记录条件禁用/启用单元格(供 render() 末尾批量设置)。
     * 规则：
     *   - 可编辑列满足条件且非交互控件 → 收集到 unlock(白底可编辑)。
     *   - 可编辑列有 editCondition 但不满足 → 收集到 lock(灰底只读)。
     *   - 可编辑但无 editCondition → 不收集。
     */
    private void trackConditionalCells(int actualRow, int col,
                                       PdsSpreadMatrixConfig.ExtraColConfig ec,
                                       boolean conditionMet, String cond, boolean isInteractive) {
        // 满足条件的非控件可编辑单元格记录为解锁
        if (ec.isEditable() && conditionMet && !isInteractive) {
            // Interactive cells are left out of the unlock list, so their build-time lock stays as
            // set.
            conditionalUnlockCells.add(new int[]{actualRow, col});
        }
        // 不满足条件的可编辑单元格记录为锁定
        if (ec.isEditable() && PdsSpreadHelper.isNotBlank(cond) && !conditionMet) {
            // conditionMet implies a non-blank condition, so a cell lands in at most one of the
            // two lists.
            conditionalLockCells.add(new int[]{actualRow, col});
        }
    }

    /**
     * 构建子合计/合计行。
     */
    private void buildAggRow(List<Map<String, Object>> cells, int rowIdx, String label,
                             int startData, int endData, String aggType) {
        // 标签列
        cells.add(PdsSpreadHelper.buildCell(rowIdx, 0, label));
        // The label is written to column 1 as well when there are at least two fixed columns.
        if (fixedColCount > 1) {
            cells.add(PdsSpreadHelper.buildCell(rowIdx, 1, label));
        }

        String valKey = config.getValueKey();
        String valFormat = config.getValueFormat();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        for (int gi = 0; gi < groupKeys.size(); gi++) {
            String gKey = groupKeys.get(gi);
            int startCol = fixedColCount + gi * colsPerGroup;

            // 创建聚合上下文
            PdsSpreadAggUtils.AggContext aggCtx = new PdsSpreadAggUtils.AggContext(
                    rowKeys, gKey, startData, endData, SEP, aggType);

            // 三级表头: 每个明细下的附加列按明细行聚合
            if (headerRows == 3 && !detailKeys.isEmpty() && extraColsCfg != null && !extraColsCfg.isEmpty()) {
                // Same column arithmetic as the data rows: startCol + di * extraCount + ei.
                for (int di = 0; di < detailKeys.size(); di++) {
                    for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                        double agg = PdsSpreadAggUtils.computeAgg(aggCtx, dataIndex, detailKeys.get(di), extraColsCfg.get(ei).getFieldKey());
                        cells.add(PdsSpreadHelper.buildCell(rowIdx, startCol + di * extraColsCfg.size() + ei, PdsSpreadAggUtils.formatAgg(agg, extraColsCfg.get(ei).getFormat())));
                    }
                }
                // Skips the value-column and group-level extra aggregation, which this layout does
                // not use.
                continue;
            }

            // 每个值列的聚合
            for (int di = 0; di < valueKeys.size(); di++) {
                String dKey = valueKeys.get(di);
                // Value columns aggregate detail rows from dataIndex over row key indexes
                // startData to endData of this group.
                double agg = PdsSpreadAggUtils.computeAgg(aggCtx, dataIndex, dKey, valKey);
                cells.add(PdsSpreadHelper.buildCell(rowIdx, startCol + di, PdsSpreadAggUtils.formatAgg(agg, valFormat)));
            }

            // 附加列的聚合
            if (extraColsCfg != null) {
                for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                    String fk = extraColsCfg.get(ei).getFieldKey();
                    String fmt = extraColsCfg.get(ei).getFormat();
                    // Extra columns aggregate group-level rows from groupIndex, whose maps already
                    // include any aggregate values fillExtraCells put into them for the rows
                    // above.
                    double agg = PdsSpreadAggUtils.computeAggExtra(aggCtx, groupIndex, fk);
                    cells.add(PdsSpreadHelper.buildCell(rowIdx, startCol + detailKeys.size() + ei, PdsSpreadAggUtils.formatAgg(agg, fmt)));
                }
            }
        }
    }

    /**
     * 获取rowFields中指定字段的索引。
     */
    private int getRowFieldIndex(String fieldKey) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        for (int i = 0; i < rowFieldsCfg.size(); i++) {
            if (rowFieldsCfg.get(i).getFieldKey().equals(fieldKey)) {
                return i;
            }
        }
        // 0 when no field matches, a null groupBy included.
        return 0;
    }

    // ═══════════════════════════════════════════════════════════
    //  Span 收集
    // ═══════════════════════════════════════════════════════════

    /**
     * 收集所有单元格合并信息 —— 委托给 PdsSpreadSpanCollector。
     */
    private List<Map<String, Object>> collectSpans() {
        // Must run after buildAllDataRows, since riToActualRow, subtotalRowRanges and
        // dataSectionEndRow are filled there.
        PdsSpreadSpanCollector.CollectResult result = PdsSpreadSpanCollector.collectSpans(
                config, headerRows, fixedColCount, colsPerGroup,
                groupKeys, detailKeys, rowKeys, rowMap,
                riToActualRow, subtotalRowRanges,
                dataSectionEndRow);
        return result.spans;
    }

    // ═══════════════════════════════════════════════════════════
    //  样式应用 — 委托给 PdsSpreadStyleApplier
    // ═══════════════════════════════════════════════════════════

    private PdsSpreadStyleApplier.LayoutMetrics buildLayoutMetrics() {
        int totalRows = dataRowStart + rowKeys.size() + subtotalRowRanges.size();
        // Unlike totalCols, this passes the real group count, which is 0 when groupMap stayed
        // empty.
        int groupCount = groupKeys.size();
        int detailCount = detailKeys.size();
        int extraCount = config.getExtraCols() != null ? config.getExtraCols().size() : 0;
        return new PdsSpreadStyleApplier.LayoutMetrics.Builder()
                .totalRows(totalRows).totalCols(totalCols)
                .dataRowStart(dataRowStart).headerRows(headerRows)
                .fixedColCount(fixedColCount).colsPerGroup(colsPerGroup)
                .groupCount(groupCount).detailCount(detailCount)
                .extraCount(extraCount)
                .rowKeys(rowKeys).rowMap(rowMap)
                .riToActualRow(riToActualRow)
                .subtotalRowRanges(subtotalRowRanges)
                .build();
    }

    /**
     * 获取单元格映射。
     */
    public PdsSpreadCellMapping getCellMapping() {
        // Null until render has run; each render replaces it with a new mapping.
        return cellMapping;
    }

    /** 索引键分隔符 */
    private static final String SEP = "|";

    /**
     * 判断附加列是否解锁（可填写）。
     *   lockMode == 2 → 一律解锁；
     *   lockMode == 3 且本列可编辑 → 无 editCondition 或满足条件时解锁；
     *   其余情况 → 锁定。
     */
    private static boolean isUnlocked(String lockMode, PdsSpreadMatrixConfig.ExtraColConfig ec,
                                      boolean conditionMet) {
        // Mode "2" unlocks every extra column, editable or not.
        if ("2".equals(lockMode)) {
            return true;
        }
        if ("3".equals(lockMode) && ec.isEditable()) {
            String editCondition = ec.getEditCondition();
            boolean hasCondition = editCondition != null && !editCondition.trim().isEmpty();
            // E.g. in mode "3" an editable column with no condition is unlocked, and one with a
            // condition is unlocked only when conditionMet is true.
            return !hasCondition || conditionMet; // 无条件=解锁, 满足条件=解锁
        }
        // Modes other than "2" and "3", and columns that are not editable in mode "3", stay
        // locked.
        return false;
    }

    /** subtotalRowRanges 中的行类型: 0=小计, 1=合计 */
    static final int AGG_ROW_SUBTOTAL = 0;
    /**
     * These values equal the kinds stored as the second element of subtotalRowRanges entries.
     */
    static final int AGG_ROW_TOTAL = 1;
}
