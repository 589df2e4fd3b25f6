/*
 * Reads edited values back out of the grid's entry rows and turns them into PdsSpreadCellChange
 * records that point at source data indexes. collectChanges uses matrix mode when the builder
 * reports column-dimension values, and flat mode otherwise. Both modes loop over the rows of
 * "entryentity" and the role "3" mappings, skip non-editable mappings, and convert each cell
 * through resolveChangeValue. That method prefers a basedata "_id" companion field and turns
 * dataType "A" captions into keys through PdsEntryGridComboHelper. Matrix mode depends on the
 * index array and column count the builder recorded when it built the grid, and throws
 * IllegalStateException when they are absent or do not match.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 变更收集器：从 IDataModel 反向收集 FieldMapping 值映射为 PdsSpreadCellChange。
 */
final class PdsEntryGridChangeCollector {

    private static final Log log = LogFactory.getLog(PdsEntryGridChangeCollector.class);

    private PdsEntryGridChangeCollector() {
    }

    /**
     * The builder must be the one that built the grid and must be non-null, since getColDimValues
     * is called on it directly. The returned list holds one change per editable value mapping per
     * mapped cell, in row order.
     */
    static List<PdsSpreadCellChange> collectChanges(IDataModel model,
                                                     PdsSpreadFullConfig fullConfig,
                                                     PdsEntryGridBuilder builder) {
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();
        // Only mappings of role "3" produce changes. Every other column is ignored on write-back.
        List<PdsSpreadFullConfig.FieldMapping> valueMappings =
                fullConfig.getFieldMappingsByRole("3");
        int gridRowCount = model.getEntryRowCount("entryentity");

        List<PdsSpreadCellChange> changes = new ArrayList<>();

        if (hasColDim) {
            collectMatrixChanges(changes, model, gridRowCount, colDimValues,
                    valueMappings, builder);
        } else {
            collectFlatChanges(changes, model, gridRowCount, valueMappings, builder.getMatrixToSourceIndexArray());
        }

        return changes;
    }

    // ================================================================
    //  矩阵模式变更收集
    // ================================================================

    private static void collectMatrixChanges(List<PdsSpreadCellChange> changes,
                                              IDataModel model,
                                              int gridRowCount,
                                              LinkedHashMap<String, String> colDimValues,
                                              List<PdsSpreadFullConfig.FieldMapping> valueMappings,
                                              PdsEntryGridBuilder builder) {
        int colDimSize = colDimValues.size();
        // The key order of the LinkedHashMap fixes each column-dimension position and must match
        // the order used when the index array was built.
        String[] colDimArray = colDimValues.keySet().toArray(new String[0]);

        // 矩阵模式依赖构造阶段生成的 matrixToSourceIndexArray 将网格单元精确映射到源数据索引；
        // 映射缺失或列维度数量不一致时直接抛异常，不按公式 gridRow*colDimSize+ci 降级。
        int[] matrixToSourceIndex = builder != null ? builder.getMatrixToSourceIndexArray() : null;
        int matrixColDimSize = builder != null ? builder.getMatrixColDimSize() : 0;
        if (matrixToSourceIndex == null) {
            log.error("collectMatrixChanges: matrixToSourceIndexArray is null; builder state lost across HTTP request, "
                            + "refuse silent fallback to formula. configEntity={}, colDimSize={}",
                    builder != null && builder.getFullConfig() != null
                            ? builder.getFullConfig().getEntityKey() : "<null>",
                    colDimSize);
            throw new IllegalStateException(
                    "matrixToSourceIndexArray missing: precise mapping required for matrix mode write-back");
        }
        if (matrixColDimSize != colDimSize) {
            log.error("collectMatrixChanges: matrixColDimSize mismatch, expected={}, actual={}",
                    colDimSize, matrixColDimSize);
            throw new IllegalStateException(
                    "matrixToSourceIndexArray colDimSize mismatch: expected=" + colDimSize
                            + ", actual=" + matrixColDimSize);
        }

        for (int gridRow = 0; gridRow < gridRowCount; gridRow++) {
            for (int ci = 0; ci < colDimSize; ci++) {
                String colDimValue = colDimArray[ci];
                // The array is laid out row by row. For example, with 3 column values, gridRow 2
                // and ci 1 give arrayIdx 2*3+1 = 7.
                int arrayIdx = gridRow * colDimSize + ci;
                if (arrayIdx < 0 || arrayIdx >= matrixToSourceIndex.length) {
                    log.error("collectMatrixChanges: arrayIdx out of range, gridRow={}, ci={}, arrayIdx={}, length={}",
                            gridRow, ci, arrayIdx, matrixToSourceIndex.length);
                    throw new IllegalStateException(
                            "matrixToSourceIndexArray index out of range: arrayIdx=" + arrayIdx
                                    + ", length=" + matrixToSourceIndex.length);
                }
                int dataIndex = matrixToSourceIndex[arrayIdx];
                // A negative entry marks a grid cell with no source record, so no change is
                // emitted for any of its value mappings.
                if (dataIndex < 0) {
                    // 无对应源数据的单元格，跳过
                    continue;
                }

                for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                    if (!vm.isEditable()) {
                        continue;
                    }
                    String valueAlias = vm.resolveAlias();
                    // The grid field carries the dimension suffix, for example "score" and "Q1"
                    // give "score_Q1". The change is recorded under the plain alias because the
                    // row and column are already resolved into dataIndex.
                    String dimFieldKey = valueAlias + "_" + colDimValue;
                    Object gridValue = resolveChangeValue(vm, model, dimFieldKey, gridRow);
                    // field 使用逻辑别名（如 score）
                    changes.add(new PdsSpreadCellChange(dataIndex, valueAlias, gridValue, null, null, null));
                }
            }
        }
    }

    // ================================================================
    //  平铺模式变更收集
    // ================================================================

    private static void collectFlatChanges(List<PdsSpreadCellChange> changes,
                                            IDataModel model,
                                            int gridRowCount,
                                            List<PdsSpreadFullConfig.FieldMapping> valueMappings,
                                            int[] flatIndex) {
        // Flat mode uses the grid row as the source index, skipping the aggregate rows the loader
        // recorded in flatIndex; grid rows stay in source order with one row per record.
        for (int i = 0; i < gridRowCount; i++) {
            // flatIndex maps grid rows to source indexes, and rows beyond its length use the row
            // number itself. For example, flatIndex {0,-1,1} skips grid row 1, sends row 2 to
            // source 1, and sends row 3 to source 3.
            int dataIndex = flatIndex != null && i < flatIndex.length ? flatIndex[i] : i;
            if (dataIndex < 0) {
                continue;
            }
            for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                if (!vm.isEditable()) {
                    continue;
                }
                String fieldKey = vm.resolveAlias();
                Object gridValue = resolveChangeValue(vm, model, fieldKey, i);
                changes.add(new PdsSpreadCellChange(dataIndex, fieldKey, gridValue, null, null, null));
            }
        }
    }

    /**
     * 从网格模型解析变更值。
     */
    private static Object resolveChangeValue(PdsSpreadFullConfig.FieldMapping fm,
                                              IDataModel model,
                                              String fieldKey,
                                              int rowIndex) {
        // The grid value is read first because it is the fallback for every branch below.
        Object gridValue = model.getValue(fieldKey, rowIndex);
        // 基础资料字段：优先使用 _id 主键，避免从显示值反推主键
        if (fm.isBasedataWithEntity()) {
            String idFieldKey = fieldKey + "_id";
            try {
                Object pkValue = model.getValue(idFieldKey, rowIndex);
                if (pkValue != null) {
                    return pkValue;
                }
            } catch (Exception e) {
                // _id 字段不存在，降级处理
                PdsSpreadHelper.logFrameworkFallback("resolveChangeValue[" + idFieldKey + "]", e);
            }
            if (gridValue instanceof DynamicObject) {
                return ((DynamicObject) gridValue).getPkValue();
            }
        }
        // 下拉类型：dataType=A（下拉单选）——从显示值反查 fid
        if ("A".equals(fm.getDataType())) {
            String caption = gridValue != null ? gridValue.toString() : null;
            if (caption != null && !caption.isEmpty()) {
                // 按名称反查主键
                Long fid = PdsEntryGridComboHelper.lookupFidByCaption(caption, fm);
                if (fid != null) {
                    return fid;
                }
            }
            // 无法反查时回退到显示值
            return gridValue;
        }
        return gridValue;
    }
}
