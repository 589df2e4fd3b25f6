/*
 * Static helpers that style the entry grid by writing per-column properties through
 * IClientViewProxy.setEntryFieldProperty on the fixed "entryentity" entry. applyStyles colours
 * visible value and identity columns and, only in lock mode "3", whitens the headers of editable
 * value columns. Both steps need at least one loaded row and a client proxy. Value columns are
 * addressed as the mapping alias or, with column dimensions, as alias_dimValue, the same keys the
 * render handler clears. applyAggRowStyles checks its arguments and sets nothing.
 */
package kd.scm.pds.common.spread;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

/**
 * Entry Grid 样式应用器。
 * 职责：行底色（数据值列交替 E8F0FE/E5F5F2 + 标识字段 D6E6F5 非交替），
 * 以及权限模式下可编辑字段的表头底色。
 */
public final class PdsEntryGridStyleApplier {

    private PdsEntryGridStyleApplier() {
        // 工具类，禁止实例化
    }

    /**
     * 应用静态样式（有数据行时）。
     *
     * @param view          表单视图
     * @param fullConfig    完整配置
     * @param builder       构建器
     * @param loadedRowCount 已加载的数据行数
     */
    public static void applyStyles(IFormView view, PdsSpreadFullConfig fullConfig,
                                   PdsEntryGridBuilder builder, int loadedRowCount) {
        if (view == null || fullConfig == null) {
            return;
        }
        // No loaded rows means no styling at all, including the header highlight below.
        if (loadedRowCount <= 0) {
            return;
        }

        String entryKey = "entryentity";
        IClientViewProxy clientProxy = view.getService(IClientViewProxy.class);
        if (clientProxy == null) {
            return;
        }

        // 行交替底色
        applyRowAlternatingColors(view, clientProxy, entryKey, fullConfig, builder, loadedRowCount);

        // 权限模式（lockMode=3）下可编辑字段的表头底色设为白色
        applyEditableHighlight(view, fullConfig, builder, loadedRowCount);
    }

    /**
     * 应用行交替底色。
     * 有列维度时按维度值列交替 E8F0FE（极淡蓝）/ E5F5F2（极淡绿）；无列维度时数据值列统一 E8F0FE。
     * 标识字段（角色1）统一使用 D6E6F5（不交替）。
     * @param loadedRowCount 已加载的数据行数
     */
    private static void applyRowAlternatingColors(IFormView view, IClientViewProxy clientProxy,
                                                  String entryKey, PdsSpreadFullConfig fullConfig,
                                                  PdsEntryGridBuilder builder, int loadedRowCount) {
        if (loadedRowCount <= 0) {
            return;
        }

        // builder is dereferenced without a null check here and in applyEditableHighlight, so
        // callers must pass a non-null builder.
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();

        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole(
                "3");

        if (hasColDim) {
            // 有列维度：为每个维度值列应用交替底色
            int gi = 0;
            for (String colDimValue : colDimValues.keySet()) {
                // The colour follows the dimension's position in insertion order, not the mapping:
                // with keys X, Y, Z, every value column under X and Z gets #E8F0FE and every one
                // under Y gets #E5F5F2.
                String bgColor = (gi % 2 == 0) ? "#E8F0FE" : "#E5F5F2";
                for (FieldMapping vm : valueMappings) {
                    // Hidden mappings are skipped here, whereas the header highlight filters on
                    // editable instead.
                    if (!vm.isVisible()) continue;
                    String dimFieldKey = vm.resolveAlias()
                            + "_" + colDimValue;
                    setFieldProperty(clientProxy, entryKey, dimFieldKey, "backColor", bgColor);
                }
                gi++;
            }
        } else {
            // 无列维度：数据值字段使用统一底色（E8F0FE，无交替）
            for (FieldMapping vm : valueMappings) {
                if (!vm.isVisible()) continue;
                setFieldProperty(clientProxy, entryKey, vm.resolveAlias(), "backColor", "#E8F0FE");
            }
        }

        // 标识字段：固定底色 D6E6F5（不交替）
        List<FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole(
                "1");
        // Identity columns are written after value columns, so a key that appears in both roles
        // ends up #D6E6F5.
        for (FieldMapping rm : rowMappings) {
            if (!rm.isVisible()) continue;
            setFieldProperty(clientProxy, entryKey, rm.resolveAlias(), "backColor", "#D6E6F5");
        }
    }

    /**
     * 仅 lockMode="3" 时，将可编辑的数据值字段（含列维度字段）的表头单元格底色设为白色（#FFFFFF）。
     * 其他 lockMode 不做处理。
     */
    private static void applyEditableHighlight(IFormView view, PdsSpreadFullConfig fullConfig,
                                                PdsEntryGridBuilder builder, int loadedRowCount) {
        String lockMode = fullConfig.getLockMode();
        // Any other lock mode, including null, leaves headers unchanged.
        if (!"3".equals(lockMode)) {
            return;
        }

        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole(
                "3");
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();

        // Fetched again without a null check; applyStyles only gets here after the same lookup
        // returned non-null.
        IClientViewProxy clientProxy = view.getService(IClientViewProxy.class);
        String entryKey = "entryentity";

        for (FieldMapping vm : valueMappings) {
            if (!vm.isEditable()) {
                continue;
            }
            if (hasColDim) {
                // 列维度字段：{alias}_{dimValue}
                for (String colDimValue : colDimValues.keySet()) {
                    String dimFieldKey = vm.resolveAlias()
                            + "_" + colDimValue;
                    setFieldProperty(clientProxy, entryKey, dimFieldKey,
                            "tableHeaderCellBackColor", "#FFFFFF");
                }
            } else {
                setFieldProperty(clientProxy, entryKey, vm.resolveAlias(),
                        "tableHeaderCellBackColor", "#FFFFFF");
            }
        }
    }

    /**
     * 安全设置单个字段属性（try-catch 静默降级）。
     */
    private static void setFieldProperty(IClientViewProxy clientProxy,
                                         String entryKey, String fieldKey,
                                         String propName, Object value) {
        try {
            // Exceptions are swallowed per property, so one unknown field key does not stop the
            // remaining columns from being styled.
            clientProxy.setEntryFieldProperty(entryKey, fieldKey, propName, value);
        } catch (Exception e) {
            // 静默跳过：属性设置失败不影响主流程
        }
    }

    // ==================== 以下方法提供给其他 Handler 调用 ====================

    /**
     * 聚合行样式入口，当前不应用任何样式。
     *
     * @param view            表单视图
     * @param builder         构建器
     * @param aggRowIndices   聚合行列表，每个元素为 {rowIdx, level}
     */
    public static void applyAggRowStyles(IFormView view, PdsEntryGridBuilder builder,
                                          List<int[]> aggRowIndices) {
        if (view == null || builder == null || aggRowIndices == null || aggRowIndices.isEmpty()) {
            return;
        }
        return;
    }

}
