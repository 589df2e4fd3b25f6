/*
 * Reacts to edits in the matrix form's dynamic fields and to clicks on basedata buttons. A click
 * opens a selection dialog through PdsEntryGridButtonHandler. A value change is checked against
 * the field's edit condition and its numeric format first. It then refreshes the enabled state of
 * the other value fields and recomputes formulas through PdsEntryGridFormulaHelper. isChanging
 * keeps an instance from reacting to its own writes, and suppressEvents silences the context-held
 * handler during bulk loading. Calls are expected in the order beginBatchInit, then loading, then
 * endBatchInit.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

/**
 * 矩阵表单编辑事件处理器。
 * <p>负责处理基础资料按钮点击、公式重算、编辑条件校验、数值输入校验、数据变更采集。</p>
 */
public class PdsEntryGridEditHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 方案配置（由主插件传入）。 */
    private PdsSpreadFullConfig fullConfig;

    /** 数据模型（由主插件传入）。 */
    private IDataModel dataModel;

    /** 表单视图（由主插件传入）。 */
    private IFormView formView;

    /** 面板构建器（由主插件传入）。 */
    private PdsEntryGridBuilder builder;

    /** 公式求值辅助器。 */
    private PdsEntryGridFormulaHelper formulaHelper;

    /**
     * 重入标志：防止 setValue/setEnable 触发 propertyChanged 时出现无限递归。
     */
    private volatile boolean isChanging;

    /**
     * 批量初始化期间的事件抑制标志。
     * <p>开启时 propertyChanged 短路返回，不执行公式重算和编辑条件刷新。</p>
     */
    private volatile boolean suppressEvents;

    /**
     * 开启批量初始化模式。
     * <p>开启后 propertyChanged 跳过全部逻辑。</p>
     */
    public void beginBatchInit() {
        // While set, both process and handlePropertyChanged return before doing anything, so
        // values loaded in bulk trigger no condition checks or formula runs.
        this.suppressEvents = true;
    }

    /**
     * 关闭批量初始化模式，恢复正常事件处理。
     */
    public void endBatchInit() {
        // Changes made while suppression was on are not replayed afterwards. evaluateAllFormulas
        // is the separate full recomputation.
        this.suppressEvents = false;
    }

    /**
     * 无参构造函数。
     */
    public PdsEntryGridEditHandler() {
    }

    /**
     * 构造函数。
     *
     * @param fullConfig 方案配置
     * @param dataModel  数据模型
     * @param formView   表单视图
     * @param builder    面板构建器
     */
    public PdsEntryGridEditHandler(PdsSpreadFullConfig fullConfig,
                                   IDataModel dataModel, IFormView formView,
                                   PdsEntryGridBuilder builder) {
        // The formula helper is built from the same config, model and builder, so both objects
        // work on one form state.
        this.fullConfig = fullConfig;
        this.dataModel = dataModel;
        this.formView = formView;
        this.builder = builder;
        this.formulaHelper = new PdsEntryGridFormulaHelper(fullConfig, dataModel, builder);
    }

    /** {@inheritDoc} */
    @Override
    public void process(ExtPluginContext ctx) {
        // 无属性变更参数时按按钮点击处理
        PropertyChangedArgs args = PdsSpreadHelper.getPropertyChangedArgs(ctx);
        // With no property-change arguments, the call is treated as a basedata button click.
        if (args == null) {
            handleBasedataButtonClick(ctx);
            return;
        }

        // 批量初始化期间（上下文中的 handler 已开启抑制）直接跳过
        PdsEntryGridEditHandler pageHandler = PdsSpreadHelper.getEntryGridEditHandler(ctx);
        // The flag is read from the handler stored in the context, because this process call may
        // run on a different instance.
        if (pageHandler != null && pageHandler.suppressEvents) {
            return;
        }

        // 从 ctx 上下文重新创建 handler 执行属性变更逻辑
        PdsSpreadFullConfig cfg = PdsSpreadHelper.getFullConfig(ctx);
        IFormView v = ctx.getView();
        IDataModel m = v.getModel();
        PdsEntryGridBuilder b = PdsSpreadHelper.getEntryGridBuilder(ctx);
        // Each change is handled by a fresh instance whose isChanging starts out false, so a value
        // a formula writes is handled in turn and feeds the formulas that read it.
        PdsEntryGridEditHandler handler = new PdsEntryGridEditHandler(cfg, m, v, b);
        handler.handlePropertyChanged(args);
    }

    /**
     * 处理基础资料单元格的按钮点击，打开 F7 选择。
     *
     * @param ctx 运行时上下文
     */
    private static void handleBasedataButtonClick(ExtPluginContext ctx) {
        // A call without "buttonFieldKey" is ignored. The row index defaults to 0 unless
        // "buttonRowIndex" holds an Integer.
        String buttonFieldKey = (String) ctx.getParamMap().get("buttonFieldKey");
        if (buttonFieldKey == null) {
            return;
        }
        PdsEntryGridBuilder builder = PdsSpreadHelper.getEntryGridBuilder(ctx);
        if (builder == null) {
            return;
        }
        FieldMapping fm = builder.getFieldKeyMappingMap().get(buttonFieldKey);
        // Only mappings that are basedata bound to an entity, with a non-blank entity number, open
        // a dialog. Any other key is silently ignored.
        if (fm == null || !fm.isBasedataWithEntity()) {
            return;
        }
        String entityNumber = fm.getBasedataEntity();
        if (!PdsSpreadHelper.isNotBlank(entityNumber)) {
            return;
        }
        // F7 选择委派给 PdsEntryGridButtonHandler 处理，标记 basedataF7=true
        int rowIndex = 0;
        Object rowIdxObj = ctx.getParamMap().get("buttonRowIndex");
        if (rowIdxObj instanceof Integer) {
            rowIndex = (Integer) rowIdxObj;
        }
        // 获取回调类名
        String callbackClass = (String) ctx.getParamMap().get("callbackClass");
        PdsEntryGridButtonHandler.ButtonCellContext btnCtx = new PdsEntryGridButtonHandler.ButtonCellContext(entityNumber);
        // The basedata flag marks this click as a selection dialog for that entity, unlike other
        // button-cell actions.
        btnCtx.setBasedataF7(true);
        PdsEntryGridButtonHandler.handleButtonClick(
                ctx.getView(), buttonFieldKey, rowIndex, btnCtx, callbackClass);
    }

    /**
     * 处理字段值变更后的联动操作。
     *
     * <p>先校验编辑条件和数值输入，再刷新编辑条件，最后执行公式重算。</p>
     *
     * @param e 属性变更事件
     */
    public void handlePropertyChanged(PropertyChangedArgs e) {
        // 重入或批量初始化期间直接跳过
        if (e == null || isChanging || suppressEvents) {
            return;
        }
        if (e.getProperty() == null) {
            return;
        }

        String fieldKey = e.getProperty().getName();

        // 非动态字段直接返回
        if (!builder.getDynamicFieldKeys().contains(fieldKey)) {
            return;
        }

        if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }

        // Only the first entry of the change set is used for the row and the new value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 解析字段并查找 FieldMapping
        FieldKeyInfo keyInfo = parseFieldKey(fieldKey);
        // fm stays null when no mapping's alias equals the key with its column suffix removed. In
        // that case the numeric check is skipped.
        FieldMapping fm = (keyInfo != null) ? findFieldMapping(keyInfo.fieldName) : null;

        // === 前置校验 ===
        // 编辑条件拒绝：不符合编辑条件时，恢复为 0 并锁定字段
        if (shouldBlockEdit(keyInfo, rowIndex)) {
            try {
                isChanging = true;
                dataModel.setValue(fieldKey, getZeroValue(fm), rowIndex);
                safeSetEnable(false, rowIndex, fieldKey);
            } catch (Exception ex) {
                // 数据回写容错：恢复失败不影响后续流程
                return;
            } finally {
                isChanging = false;
            }
            return;
        }

        // 数值输入校验
        if (fm != null && fm.isNumericTextField()
                && newValue != null && !validateNumericInput(fieldKey, rowIndex, e)) {
            return;
        }

        // === 分派处理 ===
        try {
            isChanging = true;
            // The flag wraps dispatch, so model writes made by the condition refresh and the
            // formulas do not re-enter this instance.
            dispatchFieldChange(keyInfo, fm, rowIndex, newValue);
        } finally {
            isChanging = false;
        }
    }

    /**
     * 分派字段变更处理。
     *
     * <p>调用顺序保证：编辑条件刷新 → 公式重算。</p>
     *
     * @param keyInfo      字段键解析结果
     * @param fieldMapping 匹配的字段映射（可能为 null）
     * @param rowIndex     变更的行索引
     * @param newValue     新值
     */
    private void dispatchFieldChange(FieldKeyInfo keyInfo, FieldMapping fieldMapping,
                                     int rowIndex, Object newValue) {
        // keyInfo is never null from parseFieldKey, so this only guards direct callers.
        if (keyInfo == null) {
            return;
        }
        // 编辑条件刷新
        reevaluateEditConditions(rowIndex, keyInfo, fieldMapping, newValue);
        // 公式重算
        formulaHelper.evaluateFormulas(rowIndex, keyInfo.fieldName,
                keyInfo.colDimValue);
    }

    /**
     * 重新评估值字段的编辑条件。
     *
     * <p>变更字段属于某列分组时仅刷新该列；否则刷新所有列分组（无列分组时刷新无后缀字段）。
     * 不可编辑、无编辑条件的值字段以及变更字段本身不参与刷新。</p>
     *
     * @param rowIndex     变更的行索引
     * @param keyInfo      字段键解析结果
     * @param changedFm    变更字段的映射（可能为 null）
     * @param newValue     变更后的新值
     */
    private void reevaluateEditConditions(int rowIndex, FieldKeyInfo keyInfo,
                                          FieldMapping changedFm, Object newValue) {
        String changedFieldName = keyInfo.fieldName;
        String colDimValue = keyInfo.colDimValue;
        String newValueStr = newValue != null ? newValue.toString() : "";
        // 下拉框字段：将编号转换为标签值
        if (changedFm != null && "9".equals(changedFm.getDataType())) {
            // For dataType "9", the stored code is mapped back to its label, so edit conditions
            // compare against labels.
            newValueStr = PdsEntryGridBuilder.reverseComboCode(newValueStr, changedFm);
        }

        LinkedHashMap<String, String> allColDims = builder.getColDimValues();

        // 决定需要覆盖的列分组维度
        List<String> colDimsToEval;
        // A suffixed key such as "price_B" refreshes only column "B". An unsuffixed key refreshes
        // every column group, or only the unsuffixed fields when no column groups exist.
        if (colDimValue != null) {
            // 明确指定了列分组 → 仅该列
            colDimsToEval = Collections.singletonList(colDimValue);
        } else if (allColDims != null && !allColDims.isEmpty()) {
            // 非列维度字段变更 → 刷新所有列
            colDimsToEval = new ArrayList<String>(allColDims.keySet());
        } else {
            // 无列分组 → 用 null 表示无后缀列
            colDimsToEval = Collections.singletonList(null);
        }

        // 条件刷新主逻辑：遍历所有受影响的列和值字段
        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");

        for (String cdv : colDimsToEval) {
            Map<String, Object> rowContext = buildRowContext(rowIndex, cdv);

            // 变更字段的新值追加到上下文（combo 已转换为标签值）
            if (changedFm != null) {
                // The context built from the model is overlaid with the new value under the
                // changed field's alias, so conditions see exactly that value.
                rowContext.put(changedFm.resolveAlias(), newValueStr);
            }

            for (FieldMapping vm : valueMappings) {
                // Fields that are not editable or have no condition keep their current state. The
                // changed field itself is also skipped, so its own state is never overwritten
                // here.
                if (!vm.isEditable()) {
                    // 不可编辑字段不参与条件刷新
                    continue;
                }
                String editCondition = vm.getEditCondition();
                if (editCondition == null || editCondition.isEmpty()) {
                    continue;
                }
                // 不覆盖变更字段本身
                String valueAlias = vm.resolveAlias();
                if (valueAlias.equals(changedFieldName)) {
                    continue;
                }

                // For alias "price", column "B" gives the key "price_B", and no column gives
                // "price".
                String dimFieldKey = (cdv != null)
                        ? valueAlias + "_" + cdv
                        : valueAlias;
                boolean shouldEnable = PdsSpreadHelper.evaluateEditCondition(editCondition, rowContext);

                if (!shouldEnable) {
                    // Disabling also resets the cell to its zero value, so a hidden stale number
                    // cannot remain. Enabling leaves the value as it is.
                    dataModel.setValue(dimFieldKey, getZeroValue(vm), rowIndex);
                    safeSetEnable(false, rowIndex, dimFieldKey);
                } else {
                    safeSetEnable(true, rowIndex, dimFieldKey);
                }
            }
        }
    }

    /**
     * 执行数据加载后的全局公式计算。
     * <p>遍历所有数据行求值公式，合计行索引单独传入。</p>
     *
     * @param totalRows     数据行数
     * @param aggRowIndices 合计行索引列表
     */
    public void evaluateAllFormulas(int totalRows, List<int[]> aggRowIndices) {
        // 将 aggRowIndices 转换为 Set 供 Helper 使用
        Set<Integer> aggRowSet = new HashSet<Integer>();
        // Only the first element of each array is read, as the total row's index. A null list
        // means there are no total rows.
        if (aggRowIndices != null) {
            for (int[] aggInfo : aggRowIndices) {
                aggRowSet.add(aggInfo[0]);
            }
        }
        // 全局公式重算期间加重入锁，结束后恢复原状态
        boolean wasChanging = isChanging;
        try {
            isChanging = true;
            formulaHelper.evaluateAllFormulasImpl(totalRows, aggRowSet);
        } finally {
            isChanging = wasChanging;
        }
    }

    /**
     * 收集表单动态字段的变更数据。
     *
     * @return 采集到的变更数据列表
     */
    public List<PdsSpreadCellChange> collectChanges() {
        // Reads the current model against the config and the builder's field layout. Nothing is
        // cached in this handler.
        return PdsEntryGridChangeCollector.collectChanges(
                dataModel, fullConfig, builder);
    }

    // ===================== 字段辅助方法 =====================

    /**
     * 解析动态字段 Key，拆分出字段名和列分组 Key。
     *
     * @param fieldKey 动态字段标识
     * @return 字段解析结果
     */
    private FieldKeyInfo parseFieldKey(String fieldKey) {
        // Keys are tried in map order, and the first suffix that matches wins. With keys "A" and
        // "B", "qty_B" gives field "qty" and column "B", and "qty" gives column null.
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        if (colDimValues == null || colDimValues.isEmpty()) {
            return new FieldKeyInfo(fieldKey, null);
        }
        for (String colGroupKey : colDimValues.keySet()) {
            String suffix = "_" + colGroupKey;
            if (fieldKey.endsWith(suffix)) {
                String fieldName = fieldKey.substring(0,
                        fieldKey.length() - suffix.length());
                return new FieldKeyInfo(fieldName, colGroupKey);
            }
        }
        return new FieldKeyInfo(fieldKey, null);
    }

    /**
     * 动态字段键解析结果。
     */
    private static class FieldKeyInfo {
        /** 字段名（去除列分组后缀）。 */
        final String fieldName;
        /** 字段所属的列分组 Key，无列分组时为 null。 */
        final String colDimValue;

        FieldKeyInfo(String fieldName, String colDimValue) {
            this.fieldName = fieldName;
            this.colDimValue = colDimValue;
        }
    }

    /**
     * 根据字段名查找对应的 FieldMapping。
     *
     * @param fieldName 字段名
     * @return 匹配的 FieldMapping，未找到时返回 null
     */
    private FieldMapping findFieldMapping(String fieldName) {
        // The first mapping of any role whose alias matches is returned.
        for (FieldMapping fm : fullConfig.getFieldMappings()) {
            if (fm.resolveAlias().equals(fieldName)) {
                return fm;
            }
        }
        return null;
    }

    /**
     * 根据字段类型取"0"值表示（委托 Helper）。
     */
    private Object getZeroValue(FieldMapping fm) {
        return PdsSpreadHelper.getZeroValue(fm);
    }

    /**
     * 校验数值文本输入。
     *
     * @param fieldKey 动态字段key
     * @param rowIndex 行号
     * @param e        属性变更事件
     * @return 校验通过返回true，不通过返回false（并恢复旧值）
     */
    private boolean validateNumericInput(String fieldKey, int rowIndex,
                                         PropertyChangedArgs e) {
        // Blank input is accepted as valid. Anything BigDecimal can parse, such as "12.5" or
        // "1e3", passes as well.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String inputStr = newValue.toString().trim();
        if (inputStr.isEmpty()) {
            return true;
        }
        try {
            new BigDecimal(inputStr);
            return true;
        } catch (NumberFormatException nfe) {
            try {
                isChanging = true;
                // Invalid text such as "abc" is replaced by the change set's old value, with
                // isChanging set so this instance ignores that write. A failed restore is ignored,
                // and the method still returns false.
                Object oldValue = e.getChangeSet()[0].getOldValue();
                dataModel.setValue(fieldKey, oldValue, rowIndex);
            } catch (Exception e1) {
                // 恢复旧值失败不影响主流程
            } finally {
                isChanging = false;
            }
            return false;
        }
    }

    /**
     * 安全设置字段可用状态，failures 不影响主流程。
     *
     * @param enabled  是否可用
     * @param rowIndex 行索引
     * @param fieldKey 动态字段 Key
     */
    private void safeSetEnable(boolean enabled, int rowIndex, String fieldKey) {
        try {
            // Exceptions from setEnable are swallowed, so one cell that cannot be toggled does not
            // stop the loop over the remaining fields.
            formView.setEnable(enabled, rowIndex, fieldKey);
        } catch (Exception e) {
            // 设置可用状态失败不影响主流程
        }
    }

    /**
     * 构建指定行（及列分组）的行上下文。
     * @param rowIndex     行索引
     * @param colDimValue  列分组标识（可为 null，表示无列分组）
     * @return 行上下文 Map
     */
    private Map<String, Object> buildRowContext(int rowIndex, String colDimValue) {
        // Passing null as the column builds the context for unsuffixed fields.
        return PdsSpreadHelper.buildRowContext(dataModel, fullConfig, rowIndex, colDimValue);
    }

    /**
     * 判断当前字段的编辑是否应被拒绝。
     * <p>值字段配置了编辑条件且条件不满足时拒绝编辑；</p>
     * <p>无编辑条件或非值字段时允许编辑。</p>
     *
     * @param keyInfo  字段键解析结果
     * @param rowIndex 变更的行索引
     * @return true 拒绝编辑（应恢复为 0 并锁定），false 允许编辑
     */
    private boolean shouldBlockEdit(FieldKeyInfo keyInfo, int rowIndex) {
        if (keyInfo == null) {
            return false;
        }
        // Only role "3" mappings can block. The first one whose alias equals the field name
        // decides, and a name with no role "3" mapping is never blocked.
        List<FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
        for (FieldMapping vm : valueMappings) {
            if (!vm.resolveAlias().equals(keyInfo.fieldName)) {
                continue;
            }
            String editCondition = vm.getEditCondition();
            if (editCondition == null || editCondition.isEmpty()) {
                // 无编辑条件 → 允许编辑
                return false;
            }
            // 评估编辑条件
            Map<String, Object> rowCtx = buildRowContext(rowIndex, keyInfo.colDimValue);
            // The condition is evaluated against the model's current row values for that column
            // group, which are the values the change set reports.
            return !PdsSpreadHelper.evaluateEditCondition(editCondition, rowCtx);
        }
        // 非值字段（行字段）不处理
        return false;
    }

}
