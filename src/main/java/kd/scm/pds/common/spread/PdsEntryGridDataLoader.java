/*
 * Fills the form's "entryentity" grid in one of three ways: from three sample rows for preview,
 * from source DynamicObject rows, or from query results. When the builder has column-dimension
 * keys, loadDataRows pivots the flat data rows into one grid row per distinct row-dimension key,
 * with value fields named "<alias>_<colKey>". It then inserts aggregate rows through
 * PdsEntryGridAggHelper, hands a grid-to-source index array to the builder and writes each row
 * into the model. The load, the aggregate-row list and the cell-to-source map are shared state
 * that applyLockState later relies on, so locking should follow a load.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

public class PdsEntryGridDataLoader {

    private final PdsSpreadFullConfig fullConfig;
    private final IDataModel model;
    private final IFormView view;
    private final PdsEntryGridBuilder builder;
    /**
     * Number of grid rows written by the last load, aggregate rows included; a preview sets it to
     * 3.
     */
    private int loadedRowCount;

    /**
     * Filled by PdsEntryGridAggHelper.insertAggRows; element 0 of each entry is the grid row index
     * of an aggregate row, which lockAggRows and getAggRowSet read.
     */
    private final List<int[]> aggRowIndices = new ArrayList<int[]>();
    /** 加速 {@code buildMatrixToSourceIndexMap} / {@code applyInitialEditCondition} 的合计行索引查找。 */
    private Set<Integer> aggRowSet;
    /**
     * Flat rows of the last non-empty load, before pivoting; it is set even when the builder is
     * null.
     */
    private List<Map<String, Object>> lastLoadedDataList;
    /**
     * Maps "rowKey|colKey" to the position in the flat data list of the first source row that
     * filled that cell; rebuilt by every buildMatrixRows call.
     */
    private Map<String, Integer> cellToSourceIndex;
    /**
     * True only while loadFromSourceObjs runs, so that loadDataRows knows source indices are
     * meaningful.
     */
    private boolean loadingFromSourceObjs;

    public PdsEntryGridDataLoader(PdsSpreadFullConfig fullConfig, IDataModel model, IFormView view,
            PdsEntryGridBuilder builder) {
        this.fullConfig = fullConfig;
        this.model = model;
        this.view = view;
        this.builder = builder;
    }

    /**
     * 加载预览行（3 行模拟数据）。
     */
    public void loadPreviewData() {
        // Role "1" mappings are row-dimension fields and role "3" mappings are value fields, as
        // the pivot in buildMatrixRows uses them.
        List<FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole("1");
        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
        LinkedHashMap<String, String> colDimValues = builder != null ? builder.getColDimValues() : null;
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();
        int previewRows = 3;
        // Only the first three column-dimension keys get sample values; with no column dimension,
        // each value mapping is a single column.
        int previewCols = hasColDim ? Math.min(colDimValues.size(), 3) : 1;
        List<String> colKeys = hasColDim ? new ArrayList<String>(colDimValues.keySet()).subList(0, previewCols) : null;
        String entryKey = "entryentity";

        int existingRows = model.getEntryRowCount(entryKey);
        if (existingRows > 0) {
            model.deleteEntryData(entryKey);
        }

        // A field is only written when the builder declares it as a dynamic field, so with a null
        // builder the rows are created but stay empty.
        List<String> dynamicFieldKeys = builder != null ? builder.getDynamicFieldKeys() : new ArrayList<String>();
        for (int r = 0; r < previewRows; r++) {
            int rowIndex = model.createNewEntryRow(entryKey);
            for (FieldMapping rm : rowMappings) {
                String fieldKey = rm.resolveAlias();
                if (!dynamicFieldKeys.contains(fieldKey)) continue;
                // Row-dimension sample text is the column name plus the 1-based row number, e.g.
                // "Supplier" becomes "Supplier2" in the second row.
                safeSetValue(fieldKey, rm.getColName() + (r + 1), rowIndex, "previewRow");
            }
            int idx = 0;
            for (FieldMapping vm : valueMappings) {
                String alias = vm.resolveAlias();
                // Sample value = (row+1)*10 + mapping position + 1, e.g. the second value mapping
                // in the third row gets 3*10+1+1 = 32; idx advances even for mappings that are
                // skipped.
                Object sampleVal = (r + 1) * 10 + idx + 1;
                if (hasColDim) {
                    for (String colKey : colKeys) {
                        String fieldKey = alias + "_" + colKey;
                        if (!dynamicFieldKeys.contains(fieldKey)) continue;
                        safeSetValue(fieldKey, sampleVal, rowIndex, "previewValue");
                    }
                } else {
                    if (dynamicFieldKeys.contains(alias)) {
                        safeSetValue(alias, sampleVal, rowIndex, "previewValue");
                    }
                }
                idx++;
            }
        }
        this.loadedRowCount = previewRows;
    }

    /**
     * 使用原始 DynamicObject 源行数据加载。
     */
    public void loadFromSourceObjs(List<DynamicObject> sourceObjs) {
        if (sourceObjs == null || sourceObjs.isEmpty()) return;

        String entryEntityKey = fullConfig.getEntryEntityKey();
        List<FieldMapping> allMappings = fullConfig.getFieldMappings();
        // Converts each source object into a map keyed by field alias, so both load paths feed
        // loadDataRows the same shape.
        List<Map<String, Object>> dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(
                allMappings, sourceObjs, entryEntityKey);
        this.loadingFromSourceObjs = true;
        // The finally block resets the flag even if loading throws, so a later query load never
        // builds a source index map from stale data.
        try {
            loadDataRows(dataList);
        } finally {
            this.loadingFromSourceObjs = false;
        }
    }

    /**
     * 优先使用缓存的查询结果，否则按过滤条件查询数据填充行。
     */
    public void loadFromQuery(QFilter[] qfilters) {
        // A cached query result from the builder wins; the query only runs when there is no cache
        // or the cache is empty.
        List<Map<String, Object>> dataList = builder.getCachedQueryDataList();
        if (dataList == null || dataList.isEmpty()) {
            String entityKey = fullConfig.getEntityKey();
            List<FieldMapping> allMappings = fullConfig.getFieldMappings();
            String sortOrder = fullConfig.getSortOrder();
            dataList = PdsSpreadMatrixDataLoader.queryData(entityKey, allMappings, qfilters, sortOrder);
        }
        loadDataRows(dataList);
    }

    private void loadDataRows(List<Map<String, Object>> dataList) {
        // An empty load returns before clearing, so the grid keeps its previous rows.
        if (dataList == null || dataList.isEmpty()) return;
        this.lastLoadedDataList = dataList;
        if (builder == null) return;
        String entryKey = "entryentity";

        clearExistingRows(entryKey);

        List<FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole("1");
        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();

        // Without a column dimension the flat rows are used as grid rows directly.
        List<Map<String, Object>> matrixRows = hasColDim
                ? buildMatrixRows(dataList, rowMappings, valueMappings, colDimValues)
                : dataList;
        matrixRows = insertAggRows(matrixRows, rowMappings, valueMappings, colDimValues, hasColDim);
        // Drops the cached set because insertAggRows has just rewritten aggRowIndices; the next
        // getAggRowSet call rebuilds it.
        this.aggRowSet = null;

        // cellToSourceIndex exists only after buildMatrixRows has run, which is always the case
        // when hasColDim is true.
        if (hasColDim && loadingFromSourceObjs && cellToSourceIndex != null) {
            buildMatrixToSourceIndexMap(matrixRows, rowMappings, colDimValues);
        } else if (!hasColDim && !aggRowIndices.isEmpty()) {
            // Flat grid with aggregate rows: grid row -> source row, -1 on the aggregate rows.
            int[] flatIndex = new int[matrixRows.size()];
            for (int r = 0, src = 0; r < flatIndex.length; r++) {
                // Source indices count up while aggregate rows are skipped, e.g. five grid rows
                // with an aggregate at row 2 give [0, 1, -1, 2, 3].
                flatIndex[r] = getAggRowSet().contains(r) ? -1 : src++;
            }
            // The second argument is the column count of the array, which is 1 for the flat
            // layout.
            builder.setMatrixToSourceIndexArray(flatIndex, 1);
        }

        this.loadedRowCount = matrixRows.size();
        writeMatrixRowsToModel(entryKey, matrixRows);
    }

    private void clearExistingRows(String entryKey) {
        int existingRows = model.getEntryRowCount(entryKey);
        if (existingRows > 0) {
            model.deleteEntryData(entryKey);
        }
    }

    private void buildMatrixToSourceIndexMap(List<Map<String, Object>> matrixRows,
            List<FieldMapping> rowMappings, LinkedHashMap<String, String> colDimValues) {
        int colDimSize = colDimValues.size();
        int totalRows = matrixRows.size();
        // Row-major layout of one slot per grid cell: with 3 column keys, grid row 2 column 1 is
        // slot 2*3+1 = 7; aggregate rows and cells with no source row keep -1.
        int[] matrixToSourceIndexArray = new int[totalRows * colDimSize];
        Arrays.fill(matrixToSourceIndexArray, -1);
        // 预计算 aggRowIndices 的 Set 用于 O(1) 查找（避免每格线性遍历）
        Set<Integer> localAggRowSet = getAggRowSet();

        for (int gridRow = 0; gridRow < totalRows; gridRow++) {
            if (localAggRowSet.contains(gridRow)) continue;
            Map<String, Object> matrixRow = matrixRows.get(gridRow);
            // Rebuilding the key from the matrix row gives the same key as in buildMatrixRows,
            // because createRowDimMap copied the same row-dimension values into it.
            String rowKey = buildRowUniqueKey(matrixRow, rowMappings);
            int ci = 0;
            for (String colDimValue : colDimValues.keySet()) {
                String cellKey = rowKey + "|" + colDimValue;
                Integer idx = cellToSourceIndex.get(cellKey);
                matrixToSourceIndexArray[gridRow * colDimSize + ci] = idx != null ? idx : -1;
                ci++;
            }
        }
        builder.setMatrixToSourceIndexArray(matrixToSourceIndexArray, colDimSize);
    }

    private void writeMatrixRowsToModel(String entryKey, List<Map<String, Object>> matrixRows) {
        List<String> dynamicFieldKeys = builder.getDynamicFieldKeys();
        for (int i = 0; i < matrixRows.size(); i++) {
            // Each matrix row becomes one new entry row, so model row i lines up with matrixRows
            // index i and with the aggregate indices.
            int rowIndex = model.createNewEntryRow(entryKey);
            Map<String, Object> rowData = matrixRows.get(i);
            for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                String fieldKey = entry.getKey();
                Object rawVal = entry.getValue();
                // The value is converted with the builder's field-key mapping before it is
                // written; null results are skipped, so those cells stay at the model default.
                Object value = PdsEntryGridValueConverter.convertValueForModel(
                        fieldKey, rawVal, builder.getFieldKeyMappingMap());
                if (value != null && dynamicFieldKeys.contains(fieldKey)) {
                    safeSetValue(fieldKey, value, rowIndex, "matrixRow");
                    // The raw value, not the converted one, is passed because the primary key is
                    // read from the DynamicObject.
                    writeBasedataPkValue(fieldKey, rawVal, rowIndex, dynamicFieldKeys);
                }
            }
        }
    }

    private void writeBasedataPkValue(String fieldKey, Object rawVal, int rowIndex, List<String> dynamicFieldKeys) {
        if (!(rawVal instanceof DynamicObject)) return;
        // The key is only written when the builder has a "<field>_id" companion field, e.g.
        // "supplier_id" for "supplier".
        String idFieldKey = fieldKey + "_id";
        if (!dynamicFieldKeys.contains(idFieldKey)) return;
        Object pkValue = ((DynamicObject) rawVal).getPkValue();
        if (pkValue != null) {
            safeSetValue(idFieldKey, pkValue, rowIndex, "basedataPk");
        }
    }

    /**
     * 获取 aggRowIndices 的 Set 视图（延迟初始化，O(1) contains 查找）。
     */
    private Set<Integer> getAggRowSet() {
        if (aggRowSet == null) {
            aggRowSet = new HashSet<Integer>(aggRowIndices.size());
            for (int[] aggInfo : aggRowIndices) {
                aggRowSet.add(aggInfo[0]);
            }
        }
        return aggRowSet;
    }

    private void safeSetValue(String fieldKey, Object value, int rowIndex, String context) {
        // Exceptions are logged with the context label instead of being rethrown, so one failing
        // field does not stop the rest of the load.
        try {
            model.setValue(fieldKey, value, rowIndex);
        } catch (Exception e) {
            PdsSpreadHelper.logFrameworkFallback("setValue." + context + "[" + fieldKey + "]", e);
        }
    }

    private void safeSetEnable(String fieldKey, int rowIndex) {
        try {
            // Disables a single cell (one field in one row), unlike safeLockField, which acts on a
            // whole column.
            view.setEnable(false, rowIndex, new String[]{fieldKey});
        } catch (Exception e) {
            PdsSpreadHelper.logFrameworkFallback("setEnable[" + fieldKey + "]", e);
        }
    }

    /* ========== 矩阵数据转换 ========== */

    private List<Map<String, Object>> buildMatrixRows(List<Map<String, Object>> dataList,
            List<FieldMapping> rowMappings, List<FieldMapping> valueMappings,
            LinkedHashMap<String, String> colDimValues) {
        PdsSpreadMatrixConfig displayConfig = fullConfig.getDisplayConfig();
        String colGroupKey = null;
        String colGroupCodeKey = null;
        // The column-group code field is used only when it is non-empty; otherwise dimension keys
        // come from the group field alone.
        if (displayConfig != null && displayConfig.getColGroup() != null) {
            colGroupKey = displayConfig.getColGroup().getFieldKey();
            String codeKey = displayConfig.getColGroup().getCodeFieldKey();
            colGroupCodeKey = (codeKey != null && !codeKey.isEmpty()) ? codeKey : null;
        }

        LinkedHashMap<String, String> colDetailValues = builder.getColDetailValues();
        boolean hasColDetail = colDetailValues != null && !colDetailValues.isEmpty();
        String colDetailAlias = null;
        if (hasColDetail && displayConfig != null && displayConfig.getColDetail() != null) {
            colDetailAlias = displayConfig.getColDetail().getFieldKey();
            // A configured detail dimension with a blank field key turns off the detail split.
            if (colDetailAlias == null || colDetailAlias.isEmpty()) hasColDetail = false;
        }

        LinkedHashMap<String, Map<String, Object>> rowMap = new LinkedHashMap<String, Map<String, Object>>();
        // Reset before the loop so indices from an earlier load never leak into this one.
        this.cellToSourceIndex = new LinkedHashMap<String, Integer>();
        int sourceIndex = 0;

        for (Map<String, Object> dataRow : dataList) {
            String rowKey = buildRowUniqueKey(dataRow, rowMappings);
            // Data rows with equal row-dimension values merge into one matrix row, kept in
            // first-seen order by the LinkedHashMap.
            Map<String, Object> matrixRow = rowMap.computeIfAbsent(rowKey,
                    k -> createRowDimMap(dataRow, rowMappings));

            String currentColDimValue = resolveColDimValue(dataRow, colGroupKey, colGroupCodeKey, colDimValues);
            if (currentColDimValue == null) {
                // The source index still advances for rows with no matching column key, so indices
                // always match positions in dataList.
                sourceIndex++;
                continue;
            }

            String cellKey = rowKey + "|" + currentColDimValue;
            // Only the first source row of a cell is recorded, while fillValueFields lets a later
            // duplicate overwrite the cell's values.
            if (!cellToSourceIndex.containsKey(cellKey)) {
                cellToSourceIndex.put(cellKey, sourceIndex);
            }

            fillValueFields(matrixRow, dataRow, valueMappings, currentColDimValue,
                    hasColDetail, colDetailAlias);
            sourceIndex++;
        }
        return new ArrayList<Map<String, Object>>(rowMap.values());
    }

    private String buildRowUniqueKey(Map<String, Object> dataRow, List<FieldMapping> rowMappings) {
        StringBuilder keyBuilder = new StringBuilder();
        for (FieldMapping rm : rowMappings) {
            Object val = dataRow.get(rm.resolveAlias());
            // Each value is followed by "|", and a null becomes empty text, e.g. ("A", null) gives
            // "A||"; null and "" therefore produce the same key.
            keyBuilder.append(val != null ? val.toString() : "").append("|");
        }
        return keyBuilder.toString();
    }

    private Map<String, Object> createRowDimMap(Map<String, Object> dataRow,
            List<FieldMapping> rowMappings) {
        Map<String, Object> newRow = new LinkedHashMap<String, Object>(rowMappings.size() * 2 + 1);
        for (FieldMapping rm : rowMappings) {
            String alias = rm.resolveAlias();
            newRow.put(alias, dataRow.get(alias));
        }
        // Role "4" fields are copied from the first data row of the group so they travel with the
        // grid row.
        List<FieldMapping> queryMappings =
                fullConfig.getFieldMappingsByRole("4");
        for (FieldMapping qm : queryMappings) {
            String alias = qm.resolveAlias();
            if (alias != null && !alias.isEmpty()) {
                Object val = dataRow.get(alias);
                newRow.put(alias, val);
            }
        }
        return newRow;
    }

    private static String resolveColDimValue(Map<String, Object> dataRow,
            String colGroupKey, String colGroupCodeKey,
            LinkedHashMap<String, String> colDimValues) {
        String dimValue = PdsSpreadHelper.resolveDimKey(dataRow, colGroupKey, colGroupCodeKey);
        // If the resolved key is empty or unknown, the row's display text is matched against the
        // labels in colDimValues, and the first key whose label is equal is used.
        if (dimValue.isEmpty() || !colDimValues.containsKey(dimValue)) {
            String nameVal = PdsSpreadHelper.strVal(dataRow.get(colGroupKey));
            if (!nameVal.isEmpty()) {
                for (Map.Entry<String, String> dimEntry : colDimValues.entrySet()) {
                    if (nameVal.equals(dimEntry.getValue())) {
                        dimValue = dimEntry.getKey();
                        break;
                    }
                }
            }
        }
        // Null tells buildMatrixRows to skip the row for the pivot.
        if (dimValue.isEmpty() || !colDimValues.containsKey(dimValue)) return null;
        return dimValue;
    }

    private static void fillValueFields(Map<String, Object> matrixRow,
            Map<String, Object> dataRow, List<FieldMapping> valueMappings,
            String currentColDimValue, boolean hasColDetail,
            String colDetailAlias) {
        if (hasColDetail) {
            String currentDetailValue = PdsSpreadHelper.resolveDimKey(dataRow, colDetailAlias, null);
            if (currentDetailValue.isEmpty()) currentDetailValue = null;
            for (FieldMapping vm : valueMappings) {
                // With a detail split, only visible value mappings are filled.
                if (!vm.isVisible()) continue;
                String valueAlias = vm.resolveAlias();
                Object value = dataRow.get(valueAlias);
                // A bind level above zero keeps the value at column-group level; other values also
                // need the detail key, e.g. "qty_C1_D2", and are dropped when the row has no
                // detail value.
                if (vm.getBindLevel() > 0) {
                    matrixRow.put(valueAlias + "_" + currentColDimValue, value);
                } else if (currentDetailValue != null && !currentDetailValue.isEmpty()) {
                    matrixRow.put(valueAlias + "_" + currentColDimValue + "_" + currentDetailValue, value);
                }
            }
        } else {
            for (FieldMapping vm : valueMappings) {
                String valueAlias = vm.resolveAlias();
                matrixRow.put(valueAlias + "_" + currentColDimValue, dataRow.get(valueAlias));
            }
        }
    }

    private List<Map<String, Object>> insertAggRows(List<Map<String, Object>> matrixRows,
            List<FieldMapping> rowMappings, List<FieldMapping> valueMappings,
            LinkedHashMap<String, String> colDimValues, boolean hasColDim) {
        return PdsEntryGridAggHelper.insertAggRows(matrixRows, rowMappings, valueMappings,
                colDimValues, hasColDim, builder.getColDetailValues(), fullConfig, aggRowIndices);
    }

    // ═══════════ 锁定 ═══════════

    public void applyLockState() {
        // Returns when there is no builder or when the lock-all flag is set, and also when the
        // view offers no client proxy.
        if (builder == null || fullConfig.isLockAll()) return;
        IClientViewProxy clientProxy = view.getService(IClientViewProxy.class);
        if (clientProxy == null) return;

        String entryKey = "entryentity";
        String lockMode = fullConfig.getLockMode();
        int modelRows = model.getEntryRowCount(entryKey);

        List<FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole("1");
        // Row-dimension columns are locked in every lock mode that reaches this point.
        for (FieldMapping rm : rowMappings) {
            safeLockField(clientProxy, entryKey, rm.resolveAlias());
        }

        // Value columns are only handled in lock mode "3"; in other modes only row-dimension
        // columns and aggregate rows are locked.
        if ("3".equals(lockMode)) {
            List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
            LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
            boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();
            for (FieldMapping vm : valueMappings) {
                String alias = vm.resolveAlias();
                // Editable value fields are never locked as a column; they are disabled per row,
                // and only when they have a non-blank edit condition.
                if (vm.isEditable()) {
                    String editCondition = vm.getEditCondition();
                    if (editCondition != null && !editCondition.trim().isEmpty()) {
                        if (hasColDim) {
                            for (String colDimValue : colDimValues.keySet()) {
                                applyInitialEditCondition(clientProxy, entryKey,
                                        alias + "_" + colDimValue, editCondition,
                                        colDimValue, modelRows, vm);
                            }
                        } else {
                            applyInitialEditCondition(clientProxy, entryKey, alias, editCondition,
                                    null, modelRows, vm);
                        }
                    }
                    continue;
                }
                if (hasColDim) {
                    for (String colDimValue : colDimValues.keySet()) {
                        safeLockField(clientProxy, entryKey, alias + "_" + colDimValue);
                    }
                } else {
                    safeLockField(clientProxy, entryKey, alias);
                }
            }
        }
        // Aggregate rows are disabled last, whatever the lock mode.
        lockAggRows();
    }

    private void safeLockField(IClientViewProxy clientProxy, String entryKey, String fieldKey) {
        try {
            // Both "enable" false and "lock" true are sent, so the column is read-only on the
            // client.
            clientProxy.setEntryFieldProperty(entryKey, fieldKey, "enable", false);
            clientProxy.setEntryFieldProperty(entryKey, fieldKey, "lock", true);
        } catch (Exception e) {
            PdsSpreadHelper.logFrameworkFallback("safeLockField[" + fieldKey + "]", e);
        }
    }

    private void applyInitialEditCondition(IClientViewProxy clientProxy, String entryKey,
            String dimFieldKey, String editCondition, String colDimValue, int modelRows, FieldMapping fm) {
        Set<Integer> localAggRowSet = getAggRowSet();
        boolean hasFormula = fm.hasFormula();
        for (int row = 0; row < modelRows; row++) {
            // Aggregate rows are skipped because lockAggRows disables them in full.
            if (localAggRowSet.contains(row)) continue;
            Map<String, Object> rowCtx = PdsSpreadHelper.buildRowContext(model, fullConfig, row, colDimValue);
            // The condition is evaluated against this row's model values for the given column key.
            boolean shouldEnable = PdsSpreadHelper.evaluateEditCondition(editCondition, rowCtx);
            if (!shouldEnable) {
                // A failing cell is reset to the mapping's zero value unless the field has a
                // formula, then disabled; cells that pass are left as they are.
                if (!hasFormula) {
                    safeSetValue(dimFieldKey, PdsSpreadHelper.getZeroValue(fm), row, "editCondition");
                }
                safeSetEnable(dimFieldKey, row);
            }
        }
    }

    // ═══════════ Getter ═══════════

    public int getLoadedRowCount() { return loadedRowCount; }
    /**
     * Returns the live list, not a copy.
     */
    public List<int[]> getAggRowIndices() { return aggRowIndices; }
    public List<Map<String, Object>> getLastLoadedDataList() { return lastLoadedDataList; }

    private void lockAggRows() {
        if (aggRowIndices.isEmpty() || builder == null) return;
        List<String> dynamicFieldKeys = builder.getDynamicFieldKeys();
        for (int[] aggInfo : aggRowIndices) {
            // Every dynamic field in an aggregate row is disabled cell by cell.
            int rowIndex = aggInfo[0];
            for (String fieldKey : dynamicFieldKeys) {
                safeSetEnable(fieldKey, rowIndex);
            }
        }
    }
}
