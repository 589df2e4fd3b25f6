/*
 * Imports a parsed spreadsheet into the form's "entryentity" entry rows and reports the outcome
 * through the plugin context's success flag, message and result map. process first compares the
 * header row with the visible and editable field mappings, and an exact match clears the entry and
 * rebuilds one model row per data row. Otherwise the matrix path matches each data row to an
 * existing model row by a key built from its leading fixed columns. It then writes each group of
 * detail cells into fields named alias plus "_" plus that group's dimension key. A static cache of
 * normalized key strings is shared by all calls and instances.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 通配表格导入处理器 — 从 Excel 文件导入并填充表单数据。
 *
 * <p>支持两种布局:
 * <ul>
 *   <li><b>单表头(扁平)</b>: Excel表头与配置字段名匹配，逐行写入实体分录</li>
 *   <li><b>双表头(矩阵)</b>: Excel有类别行+列名行，写入矩阵维度字段</li>
 * </ul>
 *
 * <p>性能优化:</p>
 * <ul>
 *   <li>normalizeKeyValue 缓存，消除重复 BigDecimal 构造</li>
 *   <li>预构建行键→模型行索引映射，避免逐行扫描</li>
 * </ul>
 */
public class PdsSpreadImportHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(PdsSpreadImportHandler.class);

    /**
     * Matrix files carry two header rows (indices 0 and 1) before the data, so fewer than three
     * raw rows leaves no data row and the matrix path is declined; row 1 itself is never read.
     */
    private static final int MATRIX_MIN_ROWS = 3;
    private static final int MATRIX_DATA_START_ROW = 2;

    /** normalizeKeyValue 缓存，避免重复 BigDecimal 构造 */
    private static final ConcurrentHashMap<String, String> NORMALIZE_CACHE =
            new ConcurrentHashMap<>(256);

    /** 缓存容量上限，达到后不再写入缓存 */
    private static final int NORMALIZE_CACHE_MAX = 1024;

    /**
     * A missing config or empty file fails without a message, and a parse with no headers fails
     * with the empty-file message. Flat import uses only the editable mappings, while the matrix
     * fallback uses all visible ones, so a file that includes read-only columns can only succeed
     * through the matrix path. Any exception, including the one importToModel throws after
     * rebuilding rows, is logged and becomes the generic failure message.
     */
    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        byte[] fileBytes = PdsSpreadHelper.getImportFileBytes(context);

        if (fullConfig == null || fileBytes == null || fileBytes.length == 0) {
            context.setSucced(false);
            return;
        }

        try {
            PdsSpreadExcelParser.ParseResult parseResult = PdsSpreadExcelParser.parse(fileBytes);
            if (parseResult == null || parseResult.headers.isEmpty()) {
                context.setSucced(false);
                context.setMessage(new StringBuilder(ResManager.loadKDString(
                        "导入文件为空或格式不正确。",
                        "PdsSpreadImportHandler_2", "scm-pds-common")));
                return;
            }

            List<PdsSpreadFullConfig.FieldMapping> visibleMappings = getVisibleFieldMappings(fullConfig);
            List<PdsSpreadFullConfig.FieldMapping> editableMappings = getEditableFieldMappings(fullConfig);

            // Header count and order must equal the editable mappings exactly after trimming; the
            // same columns in a different order fall through to the matrix attempt.
            boolean flatMatch = validateColumns(parseResult.headers, editableMappings);

            if (!flatMatch) {
                // tryMatrixImport returns true once it has dimension values and enough rows, even
                // if it updates nothing, so the mismatch message below appears only when those
                // inputs are missing.
                if (tryMatrixImport(context, view, visibleMappings, parseResult)) {
                    return;
                }
                context.setSucced(false);
                context.setMessage(new StringBuilder(ResManager.loadKDString(
                        "您导入的数据与当前表格不匹配，无法导入。"
                        + "请先导出后修改再导入。本导入功能仅支持对导出数据修改后导入。",
                        "PdsSpreadImportHandler_1", "scm-pds-common")));
                return;
            }

            importToModel(view, editableMappings, parseResult);
            context.setSucced(true);

        } catch (Exception e) {
            log.error("Spread import failed", e);
            context.setSucced(false);
            context.setMessage(new StringBuilder(ResManager.loadKDString(
                    "导入失败，请联系管理员。",
                    "PdsSpreadImportHandler_3", "scm-pds-common")));
        }
    }

    // ─── 矩阵导入 ─────────────────────────────────────────────

    private boolean tryMatrixImport(ExtPluginContext context, IFormView view,
                                    List<PdsSpreadFullConfig.FieldMapping> visibleMappings,
                                    PdsSpreadExcelParser.ParseResult parseResult) {
        // colDimValues maps each dimension key to its display text in insertion order; without it
        // no column group can be resolved.
        LinkedHashMap<String, String> colDimValues = PdsSpreadHelper.getImportColDimValues(context);
        if (colDimValues == null || colDimValues.isEmpty()) {
            return false;
        }

        List<List<String>> allRows = parseResult.rawRows;
        if (allRows == null || allRows.size() < MATRIX_MIN_ROWS) {
            return false;
        }

        List<String> configColNames = extractColNames(visibleMappings);
        int updatedRows = importMatrixToModel(view, visibleMappings, configColNames,
                colDimValues, allRows);

        // Success is set whatever the updated count is, and the count is published as a string
        // under "updatedRows"; the result map is created on demand because the context may not
        // hold one yet.
        context.setSucced(true);
        if (context.getResultMap() == null) {
            context.setResultMap(new HashMap<>(2));
        }
        context.getResultMap().put("updatedRows", String.valueOf(updatedRows));
        return true;
    }

    /**
     * 矩阵导入性能优化:
     * <ol>
     *   <li>预计算类别行名称→主值反向索引，避免逐组反查</li>
     *   <li>预构建行键→模型行索引映射，将匹配从 O(rows) 降为 O(1)</li>
     * </ol>
     */
    private int importMatrixToModel(IFormView view,
                                    List<PdsSpreadFullConfig.FieldMapping> visibleMappings,
                                    List<String> configColNames,
                                    LinkedHashMap<String, String> colDimValues,
                                    List<List<String>> allRows) {
        // Row 0 begins with the fixed column names, matched in order against the visible mappings.
        // The mapping right after the fixed ones is skipped, and the rest are the detail fields
        // repeated in every group. For example, six visible mappings with two matching fixed
        // headers give detailCount 6 - 2 - 1 = 3, using mappings 3 to 5. With no fixed column or
        // no detail field, nothing is written and 0 is returned.
        List<String> row0 = allRows.get(0);
        int fixedCount = countFixedColumns(row0, configColNames);
        int detailCount = configColNames.size() - fixedCount - 1;
        if (fixedCount == 0 || detailCount <= 0) {
            return 0;
        }

        List<PdsSpreadFullConfig.FieldMapping> fixedMappings = visibleMappings.subList(0, fixedCount);
        List<PdsSpreadFullConfig.FieldMapping> detailMappings =
                visibleMappings.subList(fixedCount + 1, visibleMappings.size());

        List<String> groupPkValues = buildGroupPkValues(row0, fixedCount, detailCount, colDimValues);

        IDataModel model = view.getModel();

        // 预构建行键 → 模型行索引映射，将匹配从 O(rows) 降为 O(1)
        Map<String, Integer> rowKeyToIndex = buildRowKeyToIndexMap(model, fixedMappings);

        int updatedRows = 0;
        // Data starts at index 2. Blank rows, and rows whose key has no model row, are skipped.
        // The count includes matched rows even when none of their cells is written.
        for (int ri = MATRIX_DATA_START_ROW; ri < allRows.size(); ri++) {
            List<String> dataRow = allRows.get(ri);
            if (PdsSpreadExcelParser.isAllEmpty(dataRow)) {
                continue;
            }

            Integer modelRowIndex = matchModelRow(dataRow, fixedCount, rowKeyToIndex);
            if (modelRowIndex == null) {
                continue;
            }

            updateModelRowFromExcel(model, modelRowIndex, dataRow,
                    fixedCount, detailCount, detailMappings, groupPkValues);
            updatedRows++;
        }
        return updatedRows;
    }

    /**
     * Compares row 0 with the configured names position by position after trimming and stops at
     * the first difference, so later cells such as group names are never compared.
     */
    private int countFixedColumns(List<String> row0, List<String> configColNames) {
        int count = 0;
        while (count < configColNames.size()
                && count < row0.size()
                && row0.get(count).trim().equals(configColNames.get(count).trim())) {
            count++;
        }
        return count;
    }

    /**
     * 构建组PK值: 先尝试 displayText→PK 映射，失败则按组索引取 PK。
     */
    private List<String> buildGroupPkValues(List<String> row0, int fixedCount, int detailCount,
                                            LinkedHashMap<String, String> colDimValues) {
        // Inverts colDimValues so a group's trimmed display text in row 0 can be looked up; if two
        // keys share a display text, the later key wins.
        Map<String, String> displayToPk = new HashMap<>(colDimValues.size() * 2 + 1);
        List<String> orderedPkValues = new ArrayList<>(colDimValues.size());
        for (Map.Entry<String, String> entry : colDimValues.entrySet()) {
            displayToPk.put(entry.getValue().trim(), entry.getKey());
            orderedPkValues.add(entry.getKey());
        }

        // The group count comes from the width of row 0 by integer division, so a trailing partial
        // group is dropped. For example, 9 cells with 2 fixed and 3 detail columns give 7 / 3 = 2
        // groups, starting at columns 2 and 5.
        int dynamicCols = row0.size() - fixedCount;
        int groupCount = detailCount > 0 ? dynamicCols / detailCount : 0;
        List<String> groupPkValues = new ArrayList<>(groupCount);

        for (int gi = 0; gi < groupCount; gi++) {
            int startCol = fixedCount + gi * detailCount;
            String groupName = startCol < row0.size() ? row0.get(startCol).trim() : "";
            String pkValue = displayToPk.get(groupName);
            // An unknown group name falls back to the key at the same position in colDimValues,
            // and to an empty string once the groups outnumber the keys.
            if (pkValue == null) {
                pkValue = gi < orderedPkValues.size() ? orderedPkValues.get(gi) : "";
            }
            groupPkValues.add(pkValue);
        }
        return groupPkValues;
    }

    /**
     * 预构建行键到模型行索引的映射，避免循环中 O(rows) 扫描。
     * 使用复用的 StringBuilder 避免循环内多次分配。
     */
    private Map<String, Integer> buildRowKeyToIndexMap(IDataModel model,
                                                        List<PdsSpreadFullConfig.FieldMapping> fixedMappings) {
        // Keys use the same format as matchModelRow: each fixed field's normalized value followed
        // by '|', so 1001 and 10.50 give "1001|10.5|". A field that cannot be read counts as
        // empty. When two model rows share a key, the later row index replaces the earlier one.
        String entryKey = "entryentity";
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int existingRowCount = rows != null ? rows.size() : 0;

        int fixedCount = fixedMappings.size();
        // 预解析字段标识，避免循环内重复解析
        String[] aliases = new String[fixedCount];
        for (int i = 0; i < fixedCount; i++) {
            aliases[i] = fixedMappings.get(i).resolveAlias();
        }

        Map<String, Integer> rowKeyToIndex = new HashMap<>(existingRowCount * 2 + 1);
        StringBuilder keyBuilder = new StringBuilder(fixedCount * 16);
        for (int ri = 0; ri < existingRowCount; ri++) {
            DynamicObject row = rows.get(ri);
            keyBuilder.setLength(0);
            for (String alias : aliases) {
                Object val = null;
                try {
                    val = row.get(alias);
                } catch (Exception ignored) {}
                keyBuilder.append(normalizeKeyValue(val != null ? val.toString() : ""))
                          .append('|');
            }
            rowKeyToIndex.put(keyBuilder.toString(), ri);
        }
        return rowKeyToIndex;
    }

    /**
     * 由固定列拼出行键，通过预构建的映射 O(1) 匹配模型行。
     */
    private Integer matchModelRow(List<String> dataRow, int fixedCount,
                                  Map<String, Integer> rowKeyToIndex) {
        // Assumes the first fixedCount spreadsheet columns line up with the fixed mappings used
        // for the model keys. Cells missing from a short row count as empty, so a lone "1001"
        // under a two-column key gives "1001||".
        StringBuilder keyBuilder = new StringBuilder();
        for (int fi = 0; fi < fixedCount; fi++) {
            String val = fi < dataRow.size() ? dataRow.get(fi) : "";
            keyBuilder.append(normalizeKeyValue(val)).append("|");
        }
        return rowKeyToIndex.get(keyBuilder.toString());
    }

    private void updateModelRowFromExcel(IDataModel model, int modelRowIndex,
                                         List<String> dataRow, int fixedCount,
                                         int detailCount,
                                         List<PdsSpreadFullConfig.FieldMapping> detailMappings,
                                         List<String> groupPkValues) {
        // Group gi starts at column fixedCount + gi * detailCount, with one column per detail
        // mapping. With 2 fixed and 3 detail columns, group 1's second field is column 6 and is
        // written to alias_key on the matched row.
        for (int gi = 0; gi < groupPkValues.size(); gi++) {
            String pkValue = groupPkValues.get(gi);
            int startCol = fixedCount + gi * detailCount;

            for (int di = 0; di < detailMappings.size(); di++) {
                PdsSpreadFullConfig.FieldMapping fm = detailMappings.get(di);
                int col = startCol + di;
                String cellValue = col < dataRow.size() ? dataRow.get(col) : "";
                // Blank cells leave the model's current value in place rather than clearing it,
                // and a cell that fails to convert or set is skipped without stopping the others.
                if (cellValue == null || cellValue.isEmpty()) {
                    continue;
                }
                String dimFieldKey = fm.resolveAlias() + "_" + pkValue;
                try {
                    Object value = convertImportValue(fm, cellValue);
                    if (value != null) {
                        model.setValue(dimFieldKey, value, modelRowIndex);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // ─── 辅助方法 ──────────────────────────────────────────────

    /**
     * 数值规范化，消除因格式差异导致的匹配失败。
     * 使用 ConcurrentHashMap 缓存避免重复 BigDecimal 构造。
     */
    private String normalizeKeyValue(String value) {
        // Null and blank input both become "", so a missing cell matches an empty model field.
        // Numeric text goes through BigDecimal so that equal numbers written differently give the
        // same key: " 10.50 " becomes "10.5" and "1E+2" becomes "100". Text that is not a number
        // is kept, trimmed.
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        String cached = NORMALIZE_CACHE.get(trimmed);
        if (cached != null) {
            return cached;
        }

        String normalized;
        try {
            normalized = new BigDecimal(trimmed).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            normalized = trimmed;
        }

        // Once the cache reaches NORMALIZE_CACHE_MAX entries, new results are returned without
        // being stored; nothing here removes entries.
        if (NORMALIZE_CACHE.size() < NORMALIZE_CACHE_MAX) {
            NORMALIZE_CACHE.putIfAbsent(trimmed, normalized);
        }

        return normalized;
    }

    /**
     * Keeps configuration order, which the matrix path relies on when it lines mappings up with
     * columns by position.
     */
    private List<PdsSpreadFullConfig.FieldMapping> getVisibleFieldMappings(PdsSpreadFullConfig fullConfig) {
        List<PdsSpreadFullConfig.FieldMapping> visible = new ArrayList<>();
        for (PdsSpreadFullConfig.FieldMapping fm : fullConfig.getFieldMappings()) {
            if (fm.isVisible()) {
                visible.add(fm);
            }
        }
        return visible;
    }

    private List<PdsSpreadFullConfig.FieldMapping> getEditableFieldMappings(PdsSpreadFullConfig fullConfig) {
        List<PdsSpreadFullConfig.FieldMapping> editable = new ArrayList<>();
        for (PdsSpreadFullConfig.FieldMapping fm : fullConfig.getFieldMappings()) {
            if (fm.isVisible() && fm.isEditable()) {
                editable.add(fm);
            }
        }
        return editable;
    }

    private List<String> extractColNames(List<PdsSpreadFullConfig.FieldMapping> mappings) {
        List<String> colNames = new ArrayList<>(mappings.size());
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            colNames.add(fm.getColName());
        }
        return colNames;
    }

    private boolean validateColumns(List<String> excelHeaders,
                                    List<PdsSpreadFullConfig.FieldMapping> visibleMappings) {
        if (excelHeaders.size() != visibleMappings.size()) {
            return false;
        }
        for (int i = 0; i < excelHeaders.size(); i++) {
            String excelHeader = excelHeaders.get(i);
            String configColName = visibleMappings.get(i).getColName();
            if (excelHeader == null || configColName == null) {
                return false;
            }
            if (!excelHeader.trim().equals(configColName.trim())) {
                return false;
            }
        }
        return true;
    }

    private void importToModel(IFormView view,
                               List<PdsSpreadFullConfig.FieldMapping> visibleMappings,
                               PdsSpreadExcelParser.ParseResult parseResult) {
        IDataModel model = view.getModel();
        String entryKey = "entryentity";

        // Existing rows are removed first, so the entry ends with one new row for each element of
        // dataRows, whether or not any of its cells is written.
        model.getEntryEntity(entryKey).clear();

        // A cell that cannot be converted or set is left empty; every row is still rebuilt and the
        // import then fails, so the failure is reported.
        IllegalStateException failure = null;
        for (List<String> rowData : parseResult.dataRows) {
            int rowIndex = model.createNewEntryRow(entryKey);
            // Cells map to mappings by position: extra cells and unmatched mappings are ignored,
            // and a blank cell or a null alias leaves that field unset.
            for (int c = 0; c < visibleMappings.size() && c < rowData.size(); c++) {
                PdsSpreadFullConfig.FieldMapping fm = visibleMappings.get(c);
                String cellValue = rowData.get(c);
                String fieldKey = fm.resolveAlias();
                if (fieldKey == null || cellValue == null || cellValue.isEmpty()) {
                    continue;
                }
                try {
                    Object value = convertImportValue(fm, cellValue);
                    if (value != null) {
                        model.setValue(fieldKey, value, rowIndex);
                    }
                } catch (Exception e) {
                    failure = new IllegalStateException("Cannot import value for field " + fieldKey, e);
                }
            }
        }
        // Only the last failure is kept. Throwing it after the loop sends it to process, which
        // logs it and reports the generic failure; the rows already written are not removed here.
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Both import paths convert cell text through this single call; a null result means the cell
     * is not written.
     */
    private Object convertImportValue(PdsSpreadFullConfig.FieldMapping fm, String cellValue) {
        return PdsSpreadIOValueConverter.convertForImport(cellValue, fm);
    }

}
