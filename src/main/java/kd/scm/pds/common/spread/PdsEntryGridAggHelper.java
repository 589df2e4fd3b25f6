/*
 * Adds subtotal and grand-total rows to a list of pivot-matrix rows according to the configured
 * total settings. insertAggRows picks the type "3" and type "2" settings, walks the rows to group
 * adjacent equal groupBy values, and calls buildAggRow once per group and once for the whole list.
 * buildAggRow places a label in one visible row column and fills each visible value column, whose
 * key is built from the value alias and the column-dimension values. computeAggregate reduces one
 * such column over an inclusive row range. The position and kind of each inserted row are written
 * into the caller's aggRowIndices list.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 聚合行计算Helper
 *
 * <p>基于 TotalConfig 配置驱动插入聚合行：</p>
 * <ul>
 *   <li>类型 2 合计：追加在所有数据行之后，使用 aggType 聚合配置</li>
 *   <li>类型 3 小计：在同一 groupBy 字段值相邻的行组之后插入，使用 aggType 聚合配置</li>
 *   <li>合计和小计可同时存在</li>
 * </ul>
 *
 * <h3>行索引记录</h3>
 * <p>
 * 每个聚合行在结果中的位置通过 <code>int[]{插入后位置, 类型}</code> 记录到 aggRowIndices 中。
 * 类型：0=小计，1=合计。
 * </p>
 */
final class PdsEntryGridAggHelper {

    /**
     * All members are static, so the class is never instantiated.
     */
    private PdsEntryGridAggHelper() {
    }

    /**
     * 插入聚合行（小计 + 合计）
     *
     * @param matrixRows       矩阵原始数据行
     * @param rowMappings      行字段映射列表
     * @param valueMappings    值字段映射列表
     * @param colDimValues     列维度值映射
     * @param hasColDim        是否有列维度
     * @param colDetailValues  列明细值映射
     * @param fullConfig       全配置对象（包含 TotalConfig 列表）
     * @param aggRowIndices    输出参数：聚合行在结果中的索引 + 类型
     * @return 带聚合行的完整行列表；无聚合配置时返回原始行
     */
    static List<Map<String, Object>> insertAggRows(
            List<Map<String, Object>> matrixRows,
            List<PdsSpreadFullConfig.FieldMapping> rowMappings,
            List<PdsSpreadFullConfig.FieldMapping> valueMappings,
            LinkedHashMap<String, String> colDimValues,
            boolean hasColDim,
            LinkedHashMap<String, String> colDetailValues,
            PdsSpreadFullConfig fullConfig,
            List<int[]> aggRowIndices) {

        // fullConfig is dereferenced inside resolveTotalConfigs, so it must not be null.
        List<PdsSpreadFullConfig.TotalConfig> totalConfigs = resolveTotalConfigs(fullConfig);
        // This early return, like the one below, happens before aggRowIndices is cleared, so the
        // caller's list keeps whatever it already held.
        if (totalConfigs == null || totalConfigs.isEmpty()) {
            return matrixRows;
        }

        // "3"=小计，"2"=合计
        PdsSpreadFullConfig.TotalConfig subtotalCfg =
                PdsSpreadFullConfig.TotalConfig.findByType(totalConfigs, "3");
        PdsSpreadFullConfig.TotalConfig grandTotalCfg =
                PdsSpreadFullConfig.TotalConfig.findByType(totalConfigs, "2");

        if (subtotalCfg == null && grandTotalCfg == null) {
            return matrixRows;
        }

        // Cleared only once at least one aggregate row will be inserted.
        aggRowIndices.clear();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        String subtotalSuffix = ResManager.loadKDString("小计", "PdsEntryGridAggHelper_0", "scm-pds-common");
        String totalLabel = ResManager.loadKDString("合计", "PdsEntryGridAggHelper_1", "scm-pds-common");

        // 1. 遍历行，在同一 groupBy 字段值变化处插入小计
        if (subtotalCfg != null) {
            String groupByAlias = subtotalCfg.getGroupBy();
            String aggType = subtotalCfg.getAggType();

            // Only adjacent rows with equal values form a group, so rows must be sorted by the
            // groupBy field to get one subtotal per value; for example values A,A,B,A give three
            // subtotals, two of them for A.
            int i = 0;
            while (i < matrixRows.size()) {
                Object currentGroupVal = matrixRows.get(i).get(groupByAlias);
                // Null or missing groupBy values compare as an empty string, so they group
                // together with rows whose value is an empty string.
                String currentGroupStr = currentGroupVal != null ? currentGroupVal.toString() : "";
                // The group's range is indexed in result, not matrixRows, because result already
                // holds the earlier groups and their subtotal rows.
                int groupStartInResult = result.size();

                // The first row of each group always matches currentGroupStr, so every outer pass
                // consumes at least one row and the loop ends.
                while (i < matrixRows.size()) {
                    Object val = matrixRows.get(i).get(groupByAlias);
                    String valStr = val != null ? val.toString() : "";
                    if (!valStr.equals(currentGroupStr)) {
                        break;
                    }
                    result.add(matrixRows.get(i));
                    i++;
                }

                // 在 result 中插入小计行
                Map<String, Object> subtotalRow = buildAggRow(
                        result, groupStartInResult, result.size() - 1,
                        rowMappings, valueMappings, colDimValues, hasColDim, colDetailValues,
                        currentGroupStr + subtotalSuffix, aggType, false);
                result.add(subtotalRow);
                // The subtotal's own position is recorded after it is added; two groups of two
                // rows give subtotal indices 2 and 5.
                aggRowIndices.add(new int[]{result.size() - 1, 0});
            }
        } else {
            // Without subtotals the rows are copied into a new list, so the total row is never
            // appended to the caller's matrixRows.
            result.addAll(matrixRows);
        }

        // 2. 在末尾追加合计行（基于原始数据行计算，不含小计行）
        if (grandTotalCfg != null) {
            String aggType = grandTotalCfg.getAggType();
            // The total is computed over matrixRows rather than result so subtotal rows are not
            // counted twice; with no data rows endIdx is -1, and every value aggregates to zero.
            Map<String, Object> totalRow = buildAggRow(
                    matrixRows, 0, matrixRows.size() - 1,
                    rowMappings, valueMappings, colDimValues, hasColDim, colDetailValues,
                    totalLabel, aggType, true);
            result.add(totalRow);
            aggRowIndices.add(new int[]{result.size() - 1, 1});
        }

        return result;
    }

    /**
     * 构建单个聚合行（小计/合计通用）
     *
     * @param rows            数据行列表
     * @param startIdx        起始索引（含）
     * @param endIdx          结束索引（含）
     * @param rowMappings     行字段映射列表
     * @param valueMappings   值字段映射列表
     * @param colDimValues    列维度值映射
     * @param hasColDim       是否有列维度
     * @param colDetailValues 列明细值映射
     * @param label           聚合行标签
     * @param aggType         聚合类型
     * @param isTotal         true=合计，false=小计
     */
    private static Map<String, Object> buildAggRow(
            List<Map<String, Object>> rows, int startIdx, int endIdx,
            List<PdsSpreadFullConfig.FieldMapping> rowMappings,
            List<PdsSpreadFullConfig.FieldMapping> valueMappings,
            LinkedHashMap<String, String> colDimValues, boolean hasColDim,
            LinkedHashMap<String, String> colDetailValues,
            String label, String aggType, boolean isTotal) {
        // Insertion order is kept, so row-field cells come first, followed by the value columns.
        Map<String, Object> aggRow = new LinkedHashMap<String, Object>();

        // 收集可见行字段别名 + 对应的 FieldMapping（用于定位 label）
        List<String> visibleAliases = new ArrayList<String>();
        List<PdsSpreadFullConfig.FieldMapping> visibleMappings = new ArrayList<PdsSpreadFullConfig.FieldMapping>();
        // Hidden row fields get no cell at all in the aggregate row.
        for (PdsSpreadFullConfig.FieldMapping rm : rowMappings) {
            if (rm.isVisible()) {
                visibleAliases.add(rm.resolveAlias());
                visibleMappings.add(rm);
            }
        }

        // 定位 label：从中间字段向左找第一个非数值列，找不到则回退到首位
        int labelIdx = findAggLabelIndex(visibleMappings, isTotal);

        for (int i = 0; i < visibleAliases.size(); i++) {
            // Every other visible row cell is set to an empty string rather than left absent.
            aggRow.put(visibleAliases.get(i), i == labelIdx ? label : "");
        }

        // If hasColDim is true but colDimValues is null, the flat alias keys of the no-dimension
        // branch are used.
        if (hasColDim && colDimValues != null) {
            // 列维度模式
            boolean hasDetail = colDetailValues != null && !colDetailValues.isEmpty();
            // Only the map keys are used to build column keys; the map values are ignored.
            for (String colDimValue : colDimValues.keySet()) {
                if (hasDetail) {
                    // 双维度：
                    // bindLevel<=0 → {valueAlias}_{colValue}_{colDetailValue}
                    // bindLevel>0 → {valueAlias}_{colValue}
                    for (String detailValue : colDetailValues.keySet()) {
                        for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                            if (!vm.isVisible()) {
                                continue;
                            }
                            if (vm.getBindLevel() <= 0) {
                                // Example: alias price, column value S1 and detail value D1 give
                                // the key price_S1_D1.
                                String fieldKey = vm.resolveAlias() + "_" + colDimValue + "_" + detailValue;
                                BigDecimal aggValue = computeAggregate(rows, startIdx, endIdx, fieldKey, aggType);
                                aggRow.put(fieldKey, aggValue);
                            }
                        }
                    }
                    // 列属性用单层 key
                    for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                        if (!vm.isVisible()) {
                            continue;
                        }
                        // Columns with bindLevel above 0 are computed once per column value,
                        // outside the detail loop, because their key has no detail part, for
                        // example price_S1.
                        if (vm.getBindLevel() > 0) {
                            String fieldKey = vm.resolveAlias() + "_" + colDimValue;
                            BigDecimal aggValue = computeAggregate(rows, startIdx, endIdx, fieldKey, aggType);
                            aggRow.put(fieldKey, aggValue);
                        }
                    }
                } else {
                    // 纯列维度模式：{valueAlias}_{colValue}
                    for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                        if (!vm.isVisible()) {
                            continue;
                        }
                        // With no detail dimension, every visible value mapping uses the two-part
                        // key whatever its bindLevel.
                        String fieldKey = vm.resolveAlias() + "_" + colDimValue;
                        BigDecimal aggValue = computeAggregate(rows, startIdx, endIdx, fieldKey, aggType);
                        aggRow.put(fieldKey, aggValue);
                    }
                }
            }
        } else {
            // 无列维度：{valueAlias}
            for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                if (!vm.isVisible()) {
                    continue;
                }
                String alias = vm.resolveAlias();
                BigDecimal aggValue = computeAggregate(rows, startIdx, endIdx, alias, aggType);
                aggRow.put(alias, aggValue);
            }
        }

        return aggRow;
    }

    /**
     * 计算聚合值
     *
     * <p>支持的 aggType：<br/>
     * "3"=平均(AVG), "4"=最大(MAX), "5"=最小(MIN), "6"=计数(COUNT)，其他值按求和(SUM)处理</p>
     *
     * <p>null 值处理：无法转换为数值的值不参与 SUM 与 COUNT</p>
     *
     * @return 聚合结果，无有效数值时返回 0
     */
    static BigDecimal computeAggregate(List<Map<String, Object>> rows, int startIdx, int endIdx,
                                       String fieldKey, String aggType) {
        // A single pass gathers sum, count, max and min whatever the aggType; the type only
        // chooses which one is returned.
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        BigDecimal max = null;
        BigDecimal min = null;

        for (int i = startIdx; i <= endIdx; i++) {
            BigDecimal bd = PdsEntryGridValueConverter.toBigDecimal(rows.get(i).get(fieldKey));
            // Cells the converter returns null for are skipped by every aggregate, so an average
            // divides only by the number of numeric cells.
            if (bd != null) {
                sum = sum.add(bd);
                count++;
                if (max == null || bd.compareTo(max) > 0) {
                    max = bd;
                }
                if (min == null || bd.compareTo(min) < 0) {
                    min = bd;
                }
            }
        }

        // A range with no numeric cells yields zero for every aggregate type.
        if (count == 0) {
            return BigDecimal.ZERO;
        }

        if ("3".equals(aggType)) {
            // Example: values 1, 2 and 2 give sum 5, count 3 and an average of 1.67, rounded
            // HALF_UP to two decimal places.
            return sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
        }
        if ("4".equals(aggType)) {
            return max != null ? max : BigDecimal.ZERO;
        }
        if ("5".equals(aggType)) {
            return min != null ? min : BigDecimal.ZERO;
        }
        if ("6".equals(aggType)) {
            return BigDecimal.valueOf(count);
        }
        // Any other code, including null, returns the sum.
        return sum;
    }

    /**
     * 定位小计/合计行 label 位置
     *
     * <p>策略：从中间字段向左找第一个非数值列，若全为数值则回退到首位。</p>
     *
     * @param visibleMappings 可见行字段映射列表（保持原始顺序）
     * @param isTotal         true=合计，false=小计（当前两者定位方式相同）
     * @return label 应放置的列索引
     */
    static int findAggLabelIndex(List<PdsSpreadFullConfig.FieldMapping> visibleMappings, boolean isTotal) {
        int size = visibleMappings.size();
        // With no visible row fields, 0 is returned and buildAggRow's label loop does not run, so
        // the label is not placed in any cell.
        if (size <= 1) {
            return 0;
        }

        // 从中间字段向左找第一个非数值列
        int targetIdx = size / 2;
        if (!visibleMappings.get(targetIdx).isNumericType()) {
            return targetIdx;
        }
        for (int i = targetIdx - 1; i >= 0; i--) {
            if (!visibleMappings.get(i).isNumericType()) {
                return i;
            }
        }
        // 全为数值列 → 回退到首位
        return 0;
    }

    /**
     * 从 PdsSpreadFullConfig 解析合计配置列表。
     *
     * <p>优先从 displayConfig 读取非空的 totalConfigs，否则从 fullConfig 直接读取。</p>
     */
    static List<PdsSpreadFullConfig.TotalConfig> resolveTotalConfigs(PdsSpreadFullConfig fullConfig) {
        // 优先级 1：从 displayConfig 读取
        PdsSpreadMatrixConfig displayConfig = fullConfig.getDisplayConfig();
        if (displayConfig != null) {
            List<PdsSpreadFullConfig.TotalConfig> configs = displayConfig.getTotalConfigs();
            // An empty list in displayConfig falls through to fullConfig's list rather than
            // disabling totals.
            if (configs != null && !configs.isEmpty()) {
                return configs;
            }
        }
        // 优先级 2：从 fullConfig 直接读取
        return fullConfig.getTotalConfigs();
    }
}
