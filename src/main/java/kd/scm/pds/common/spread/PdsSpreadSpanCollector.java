/*
 * Builds the list of merged cell regions for a matrix sheet and reports, for each sheet row, which
 * fixed columns were merged vertically. collectSpans runs the row-dimension pass first. In that
 * pass, each mergeSame row field gets hierarchical ranges over data-row indexes. These ranges are
 * mapped through riToActualRow to sheet rows, split wherever the sheet rows stop being adjacent,
 * and emitted as vertical spans while verticalMergedCols is filled. The header pass then adds
 * fixed-column and group-column header spans, and last the aggregate-row label spans, which read
 * verticalMergedCols. Span maps come from PdsSpreadHelper.buildSpan; nothing here writes to the
 * sheet.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 给定矩阵配置与已计算的行/列布局信息，按「层级聚合合并」规则收集 Spread 合并区域，
 * 并记录每一行上哪些维度列被垂直合并。
 * <p>
 * 职责单一：仅负责 span 收集，不修改数据或样式。
 */
final class PdsSpreadSpanCollector {

    private PdsSpreadSpanCollector() { }

    /**
     * 收集结果：spans 为待写入的合并区域列表；verticalMergedCols 记录每一行上
     * 哪些维度列参与过垂直合并。
     */
    static class CollectResult {
        final List<Map<String, Object>> spans;
        /**
         * Keyed by sheet row index; each set holds the row-field column indexes covered on that
         * row by a vertical span of at least two rows.
         */
        final Map<Integer, Set<Integer>> verticalMergedCols;

        CollectResult(List<Map<String, Object>> spans, Map<Integer, Set<Integer>> verticalMergedCols) {
            this.spans = spans;
            this.verticalMergedCols = verticalMergedCols;
        }
    }

    /**
     * 收集整张表所有合并区域（表头聚合与维度聚合）。
     */
    static CollectResult collectSpans(PdsSpreadMatrixConfig config, int headerRows, int fixedColCount,
                                      int colsPerGroup, List<String> groupKeys, List<String> detailKeys,
                                      List<String> rowKeys, LinkedHashMap<String, String[]> rowMap,
                                      int[] riToActualRow, List<int[]> subtotalRowRanges,
                                      int dataSectionEndRow) {
        List<Map<String, Object>> spans = new ArrayList<>();
        Map<Integer, Set<Integer>> verticalMergedCols = new HashMap<>();

        // Must run before the header pass, because collectAggRowSpans reads the verticalMergedCols
        // entries filled here; in the reverse order every aggregate label would start at column 0.
        collectRowDimSpans(spans, config, rowKeys, rowMap, riToActualRow,
                subtotalRowRanges, dataSectionEndRow, verticalMergedCols);
        collectHeaderSpans(spans, config, headerRows, fixedColCount, colsPerGroup, groupKeys,
                subtotalRowRanges, verticalMergedCols);
        return new CollectResult(spans, verticalMergedCols);
    }

    /** 表头合并：固定列、分组列，以及聚合行标签横向合并。 */
    private static void collectHeaderSpans(List<Map<String, Object>> spans, PdsSpreadMatrixConfig config,
                                            int headerRows, int fixedColCount, int colsPerGroup,
                                            List<String> groupKeys,
                                            List<int[]> subtotalRowRanges,
                                            Map<Integer, Set<Integer>> verticalMergedCols) {
        collectFixedColSpans(spans, config, headerRows, fixedColCount);

        // Exactly three header rows selects the layout with a second merged row under each group
        // title; any other count uses the simpler group rules.
        if (headerRows == 3) {
            collectGroupColSpansThreeLevel(spans, config, fixedColCount, colsPerGroup, groupKeys);
        } else {
            collectGroupColSpans(spans, headerRows, fixedColCount, colsPerGroup, groupKeys);
        }

        collectAggRowSpans(spans, fixedColCount, subtotalRowRanges, verticalMergedCols);
    }

    private static void collectFixedColSpans(List<Map<String, Object>> spans, PdsSpreadMatrixConfig config,
                                             int headerRows, int fixedColCount) {
        // With a single header row nothing can be merged downwards or grouped, so no fixed-column
        // spans are produced.
        if (headerRows <= 1) {
            return;
        }
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        boolean hasRowGroups = hasRowHeaderGroups(rowFieldsCfg);

        // When any row field has a header group, the row-field list drives the spans, so its size
        // rather than fixedColCount sets how many columns are covered.
        if (hasRowGroups) {
            int i = 0;
            while (i < rowFieldsCfg.size()) {
                String group = rowFieldsCfg.get(i).getHeaderGroup();
                if (PdsSpreadHelper.isNotBlank(group)) {
                    int start = i;
                    // Consecutive fields with the same group name form one run. Example: groups
                    // [blank, A, A, B] with two header rows give a two-row span at column 0 and a
                    // one-row span over columns 1–2; the lone B column gets none, since its
                    // colSpan is 1.
                    while (i < rowFieldsCfg.size() && group.equals(rowFieldsCfg.get(i).getHeaderGroup())) {
                        i++;
                    }
                    int colSpan = i - start;
                    if (colSpan > 1) {
                        spans.add(PdsSpreadHelper.buildSpan(0, start, 1, colSpan));
                    }
                } else {
                    // An ungrouped field has no group title above it, so its header cells are
                    // merged down the full header height.
                    spans.add(PdsSpreadHelper.buildSpan(0, i, headerRows, 1));
                    i++;
                }
            }
        } else {
            // Without groups, each fixed column is merged down through all header rows.
            for (int i = 0; i < fixedColCount; i++) {
                spans.add(PdsSpreadHelper.buildSpan(0, i, headerRows, 1));
            }
        }
    }

    private static void collectGroupColSpans(List<Map<String, Object>> spans, int headerRows,
                                             int fixedColCount, int colsPerGroup, List<String> groupKeys) {
        for (int gi = 0; gi < groupKeys.size(); gi++) {
            // Groups sit side by side after the fixed columns; e.g. 3 fixed columns and 4 columns
            // per group put group 2 at column 11.
            int startCol = fixedColCount + gi * colsPerGroup;
            if (colsPerGroup > 1) {
                spans.add(PdsSpreadHelper.buildSpan(0, startCol, 1, colsPerGroup));
            } else if (headerRows > 1) {
                spans.add(PdsSpreadHelper.buildSpan(0, startCol, headerRows, 1));
            }
        }
    }

    private static void collectGroupColSpansThreeLevel(List<Map<String, Object>> spans,
                                                       PdsSpreadMatrixConfig config,
                                                       int fixedColCount, int colsPerGroup,
                                                       List<String> groupKeys) {
        config.getColDetail();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();
        // A null extra-column list counts as one extra per detail. An empty list gives 0, which
        // makes detailCount the whole group width and suppresses the row-1 spans.
        int extraCount = extraColsCfg != null ? extraColsCfg.size() : 1;
        // Example: 6 columns per group and 3 extras give 2 details; for a group starting at column
        // 2, the row-1 spans start at columns 2 and 5, each 3 wide.
        int detailCount = extraCount > 0 ? colsPerGroup / extraCount : colsPerGroup;
        for (int gi = 0; gi < groupKeys.size(); gi++) {
            int groupStartCol = fixedColCount + gi * colsPerGroup;
            if (colsPerGroup > 1) {
                spans.add(PdsSpreadHelper.buildSpan(0, groupStartCol, 1, colsPerGroup));
            }
            if (extraCount > 1) {
                for (int di = 0; di < detailCount; di++) {
                    int detailStartCol = groupStartCol + di * extraCount;
                    spans.add(PdsSpreadHelper.buildSpan(1, detailStartCol, 1, extraCount));
                }
            }
        }
    }

    /**
     * 聚合行标签横向合并：跳过该聚合行左侧已被维度列垂直合并占用的列。
     */
    private static void collectAggRowSpans(List<Map<String, Object>> spans, int fixedColCount,
                                           List<int[]> subtotalRowRanges,
                                           Map<Integer, Set<Integer>> verticalMergedCols) {
        for (int[] rangeInfo : subtotalRowRanges) {
            int rowIndex = rangeInfo[0];
            int startCol = 0;
            // Keyed by the sheet row in rangeInfo[0], the same keys emitSegSpan writes.
            Set<Integer> vCols = verticalMergedCols.get(rowIndex);
            if (vCols != null) {
                // Only the unbroken run of merged columns starting at column 0 is skipped. With 4
                // fixed columns and merged set {0, 2}, the label starts at column 1 and spans 3
                // columns.
                while (startCol < fixedColCount && vCols.contains(startCol)) {
                    startCol++;
                }
            }
            int colCount = fixedColCount - startCol;
            // A label area of one column or none needs no merge.
            if (colCount > 1) {
                spans.add(PdsSpreadHelper.buildSpan(rowIndex, startCol, 1, colCount));
            }
        }
    }

    // ==================== 行维度层级聚合合并 ====================

    /**
     * 遍历所有 mergeSame=true 的列，按层级合并范围垂直合并；
     * 再让设置了 mergeFollowKey 的列复用所跟随列的合并范围。
     */
    static void collectRowDimSpans(List<Map<String, Object>> spans, PdsSpreadMatrixConfig config,
                                   List<String> rowKeys, LinkedHashMap<String, String[]> rowMap,
                                   int[] riToActualRow, List<int[]> subtotalRowRanges, int dataSectionEndRow,
                                   Map<Integer, Set<Integer>> verticalMergedCols) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        // With no data rows or no row-index mapping there are no vertical spans, and
        // verticalMergedCols stays empty for the header pass.
        if (rowKeys.isEmpty() || riToActualRow == null) {
            return;
        }

        // 记录每个 mergeSame 列的 ri 范围，供 mergeFollow 复用
        Map<String, List<int[]>> mergeRangesMap = new LinkedHashMap<>();

        // 第一遍：处理自身 mergeSame 的列
        for (int fi = 0; fi < rowFieldsCfg.size(); fi++) {
            PdsSpreadMatrixConfig.RowFieldConfig field = rowFieldsCfg.get(fi);
            if (!field.isMergeSame()) {
                continue;
            }

            // The field's position fi doubles as its sheet column. Each range is a {first data-row
            // index, count} pair over rowKeys, as addRowDimSpan reads it.
            List<int[]> ranges = PdsSpreadHelper.computeHierarchicalMergeRanges(rowMap, rowKeys, fi);
            // Stored under the field key for the second pass; two fields sharing a key leave only
            // the later field's ranges.
            mergeRangesMap.put(field.getFieldKey(), ranges);

            for (int[] range : ranges) {
                addRowDimSpan(spans, fi, range, riToActualRow, dataSectionEndRow, verticalMergedCols);
            }
        }

        // 第二遍：处理关联列（merge-follow），复用同一合并范围
        for (int fi = 0; fi < rowFieldsCfg.size(); fi++) {
            PdsSpreadMatrixConfig.RowFieldConfig field = rowFieldsCfg.get(fi);
            String followKey = field.getMergeFollowKey();
            if (followKey == null) {
                continue;
            }
            // A follower is merged only if the field it names was itself mergeSame; otherwise
            // nothing was stored and it is skipped. The followed field's ranges are reused as-is,
            // but emitted in the follower's column.
            List<int[]> ranges = mergeRangesMap.get(followKey);
            if (ranges == null) {
                continue;
            }
            for (int[] range : ranges) {
                addRowDimSpan(spans, fi, range, riToActualRow, dataSectionEndRow, verticalMergedCols);
            }
        }
    }

    /** 对单个 ri 范围，映射到 actualRow 并切分连续段后生成 span。 */
    private static void addRowDimSpan(List<Map<String, Object>> spans, int fi, int[] range,
                                      int[] riToActualRow, int dataSectionEndRow,
                                      Map<Integer, Set<Integer>> verticalMergedCols) {
        int riStart = range[0];
        int riCount = range[1];
        int segStart = riToActualRow[riStart];
        int segCount = 1;
        // Starts a new segment wherever two consecutive data rows are not adjacent sheet rows, so
        // no span covers a row inserted between them. Example: data rows mapped to sheet rows 3,
        // 4, 6, 7 yield segments (3, 2) and (6, 2).
        for (int i = 1; i < riCount; i++) {
            int ri = riStart + i;
            int prevActual = riToActualRow[ri - 1];
            int curActual = riToActualRow[ri];
            if (curActual == prevActual + 1) {
                segCount++;
            } else {
                emitSegSpan(spans, fi, segStart, segCount, verticalMergedCols);
                segStart = curActual;
                segCount = 1;
            }
        }
        emitSegSpan(spans, fi, segStart, segCount, verticalMergedCols);
    }

    /** 输出一个连续垂直合并段，同时把它覆盖的行记入 verticalMergedCols。 */
    private static void emitSegSpan(List<Map<String, Object>> spans, int fi, int segStart, int segCount,
                                    Map<Integer, Set<Integer>> verticalMergedCols) {
        // A one-row segment needs no merge and is not recorded in verticalMergedCols, so the
        // aggregate-label pass treats that column as free on that row.
        if (segCount <= 1) {
            return;
        }
        for (int r = segStart; r < segStart + segCount; r++) {
            verticalMergedCols.computeIfAbsent(r, k -> new HashSet<>()).add(fi);
        }
        spans.add(PdsSpreadHelper.buildSpan(segStart, fi, segCount, 1));
    }

    private static boolean hasRowHeaderGroups(List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg) {
        // True as soon as one row field has a non-blank header group; an empty list gives false.
        for (PdsSpreadMatrixConfig.RowFieldConfig rf : rowFieldsCfg) {
            if (PdsSpreadHelper.isNotBlank(rf.getHeaderGroup())) {
                return true;
            }
        }
        return false;
    }
}
