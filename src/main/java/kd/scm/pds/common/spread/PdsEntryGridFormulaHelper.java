/*
 * Recomputes the formula-driven columns of the spread entry grid and writes the results into the
 * data model. Two entry points share one per-mapping routine: evaluateFormulas reacts to one
 * changed field on one row and column-dimension value, and evaluateAllFormulasImpl walks every
 * non-aggregate row and every column-dimension value with no changed field. Each formula is either
 * an IFTEXT(cond, trueText, falseText) text formula or a numeric expression. A numeric expression
 * is run through the BOS FormulaEngine when a calc formula tag exists, and through
 * PdsFormulaEvaluator otherwise. The builder supplies the runtime field keys, the column-dimension
 * values and the key-to-mapping map, and results are written only to keys in that field key set.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.formula.FormulaEngine;

/**
 * 公式计算帮助类
 *
 * <p>包括 evaluateFormulas（单行单项公式计算）和 evaluateAllFormulasImpl（全量公式计算）。</p>
 *
 * <p>作为 PdsEntryGridBuilder 的内部辅助类，通过构造器接收必要依赖。</p>
 *
 */
final class PdsEntryGridFormulaHelper {

    private static final String FORMULA_IFTEXT_PREFIX = "IFTEXT(";

    private final PdsSpreadFullConfig fullConfig;
    private final IDataModel model;
    private final PdsEntryGridBuilder builder; // 通过回调访问 builder 内部状态

    PdsEntryGridFormulaHelper(PdsSpreadFullConfig fullConfig,
                              IDataModel model,
                              PdsEntryGridBuilder builder) {
        this.fullConfig = fullConfig;
        this.model = model;
        this.builder = builder;
    }

    /**
     * 执行公式计算（单行版本）
     *
     * @param rowIndex      行索引
     * @param changedAlias  本次变更的字段别名（如 qty），null 表示全量计算
     * @param colDimValue   变更的列维度值
     */
    void evaluateFormulas(int rowIndex, String changedAlias, String colDimValue) {
        // 剥离分录前缀 entryentity_
        String aliasPrefix = fullConfig.getEntryEntityKey() + "_";
        // The stripped name is compared with formula references, which have the same entry prefix
        // removed, so both sides use the bare alias such as qty.
        String changedFieldSuffix = PdsSpreadHelper.extractFieldName(changedAlias, aliasPrefix);

        List<PdsSpreadFullConfig.FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
        List<PdsSpreadFullConfig.FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole("1");

        // 公式计算：值区字段 + 行维度字段
        evaluateFormulasForMappings(valueMappings, changedFieldSuffix, colDimValue, rowIndex);
        // Value-area mappings run before row-dimension mappings, so a row-dimension formula
        // reading a value-area column sees the value just written for this row.
        evaluateFormulasForMappings(rowMappings, changedFieldSuffix, colDimValue, rowIndex);
    }

    /**
     * 批量加载数据后执行公式计算（全量加载入口）
     *
     * <p>遍历所有非聚合数据行，对每个列维度值执行公式计算。</p>
     *
     * @param totalRows    总行数
     * @param aggRowSet   聚合行索引集合（跳过不计算）
     */
    void evaluateAllFormulasImpl(int totalRows, Set<Integer> aggRowSet) {
        // When the builder has no column-dimension values, each row is evaluated once with a null
        // dimension, and resolveFieldKey then looks up plain field keys only.
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();

        List<PdsSpreadFullConfig.FieldMapping> valueMappings = fullConfig.getFieldMappingsByRole("3");
        List<PdsSpreadFullConfig.FieldMapping> rowMappings = fullConfig.getFieldMappingsByRole("1");

        // A null changed alias makes every formula run and enables the editCondition skip for
        // editable fields.
        for (int row = 0; row < totalRows; row++) {
            // 跳过聚合行
            if (aggRowSet != null && aggRowSet.contains(row)) {
                // Aggregate rows are left as they are and are not recomputed from formulas.
                continue;
            }

            if (hasColDim) {
                for (String cdv : colDimValues.keySet()) {
                    evaluateFormulasForMappings(valueMappings, null, cdv, row);
                    evaluateFormulasForMappings(rowMappings, null, cdv, row);
                }
            } else {
                evaluateFormulasForMappings(valueMappings, null, null, row);
                evaluateFormulasForMappings(rowMappings, null, null, row);
            }
        }
    }

    /**
     * 对指定映射列表中的所有带公式字段执行公式计算
     */
    private void evaluateFormulasForMappings(
            List<PdsSpreadFullConfig.FieldMapping> mappings,
            String changedAlias,
            String colDimValue,
            int rowIndex) {
        // Mappings are processed in list order, so a later formula in the same pass reads values
        // written by an earlier one.
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            if (!fm.hasFormula()) {
                continue;
            }

            String formula = fm.getFormula();

            // IFTEXT 函数走特殊分支
            if (formula != null && formula.startsWith(FORMULA_IFTEXT_PREFIX)
                    && formula.endsWith(")")) {
                // Only a formula that starts with IFTEXT( and also ends with ) takes the text
                // branch; every other formula is handled as numeric.
                evaluateIfText(fm, formula, changedAlias, colDimValue, rowIndex);
                continue;
            }

            // 数值类公式
            evaluateNumericFormula(fm, formula, changedAlias, colDimValue, rowIndex);
        }
    }

    /**
     * 执行数值类公式计算
     *
     * @param fm           字段映射
     * @param formula      原始公式
     * @param changedAlias 变更字段别名（null=全量计算）
     * @param colDimValue  列维度值
     * @param rowIndex    行索引
     */
    private void evaluateNumericFormula(PdsSpreadFullConfig.FieldMapping fm,
            String formula, String changedAlias,
            String colDimValue, int rowIndex) {
        // 确定标准化公式
        String formulaTag = fm.getCalcformulaTag();
        // A null or empty normalized expression means there is nothing to evaluate, and the target
        // keeps its value.
        String expression = PdsFormulaEvaluator.resolveExpression(formulaTag, formula);
        if (expression == null || expression.isEmpty()) {
            return;
        }

        // BOS 公式语法：分录引用可能带分录前缀 entryentity.
        // 需要移除所有 entryentity. 前缀
        String entityDotPrefix = fullConfig.getEntryEntityKey() + ".";
        // Both the dotted and the underscored entry prefixes are removed so references match bare
        // aliases; for example, entryentity.price*entryentity_qty becomes price*qty.
        if (expression.contains(entityDotPrefix)) {
            expression = expression.replace(entityDotPrefix, "");
        }
        String entityUnderscorePrefix = fullConfig.getEntryEntityKey() + "_";
        if (expression.contains(entityUnderscorePrefix)) {
            expression = expression.replace(entityUnderscorePrefix, "");
        }

        // 提取公式中引用的字段
        Set<String> refs = PdsFormulaEvaluator.extractFieldRefs(expression);

        // 检查本次变更字段是否在公式引用中
        if (changedAlias != null && !refs.contains(changedAlias)) {
            // On a single-field change, formulas that do not reference the changed field are left
            // alone; a change to qty, for example, does not rerun price*rate.
            return;
        }

        // 全量计算路径（changedAlias == null）：检查 editCondition
        // 满足编辑条件时跳过公式，并清除 BOS 默认值 0
        if (changedAlias == null && shouldSkipEditableFormula(fm, colDimValue, rowIndex)) {
            // The skip applies only during full recalculation. On a direct edit of a referenced
            // field, the formula still overwrites the target.
            clearBosDefaultZero(fm, colDimValue, rowIndex);
            return;
        }

        // 准备变量映射
        Map<String, BigDecimal> fieldValues = resolveFieldValues(refs, colDimValue, rowIndex);

        // 计算公式
        BigDecimal result = computeFormula(formulaTag, formula, expression, fieldValues);
        // A null result, which includes any exception during evaluation, leaves the target
        // unchanged.
        if (result == null) {
            return;
        }

        // 写值
        String targetFieldKey = resolveFieldKey(fm.resolveAlias(), colDimValue);
        if (targetFieldKey != null && builder.getDynamicFieldKeys().contains(targetFieldKey)) {
            writeFormulaResult(fm, targetFieldKey, result, rowIndex);
        }
    }

    /**
     * 检查 editCondition 编辑条件：如果字段可编辑且条件满足，则跳过公式不覆盖用户输入
     */
    private boolean shouldSkipEditableFormula(PdsSpreadFullConfig.FieldMapping fm,
            String colDimValue, int rowIndex) {
        // Only editable mappings with a non-empty editCondition can be skipped. The condition is
        // tested against a context built for this row and column-dimension value.
        if (!fm.isEditable()) {
            return false;
        }
        String editCondition = fm.getEditCondition();
        if (editCondition == null || editCondition.isEmpty()) {
            return false;
        }
        Map<String, Object> rowCtx = PdsSpreadHelper.buildRowContext(
                model, fullConfig, rowIndex, colDimValue);
        return PdsSpreadHelper.evaluateEditCondition(editCondition, rowCtx);
    }

    /**
     * 解析公式中引用的所有字段值
     */
    private Map<String, BigDecimal> resolveFieldValues(Set<String> refs,
            String colDimValue, int rowIndex) {
        // Every reference receives a value, and fields that cannot be found contribute zero
        // instead of being left out.
        Map<String, BigDecimal> fieldValues = new HashMap<>(refs.size());
        for (String ref : refs) {
            fieldValues.put(ref, resolveFieldValue(ref, colDimValue, rowIndex));
        }
        return fieldValues;
    }

    /**
     * 执行公式计算（有 calcformulatag 时走 Formula Engine，否则手动解析）
     *
     * @return 计算结果 BigDecimal，失败返回 null
     */
    private BigDecimal computeFormula(String formulaTag, String formula,
            String expression,
            Map<String, BigDecimal> fieldValues) {
        try {
            // A non-blank tag selects the FormulaEngine; otherwise the local evaluator parses the
            // expression. Any exception from either becomes null.
            if (formulaTag != null && !formulaTag.trim().isEmpty()) {
                return evaluateViaFormulaEngine(expression, fieldValues);
            }
            return PdsFormulaEvaluator.evaluate(expression, fieldValues);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 通过 BOS Formula Engine 计算公式
     */
    private BigDecimal evaluateViaFormulaEngine(String expression,
            Map<String, BigDecimal> fieldValues) {
        // The values are copied into an Object-typed map for the engine, and the engine's result
        // is converted back to BigDecimal.
        Map<String, Object> varValues = new HashMap<>(fieldValues);
        Object result = FormulaEngine.execExcelFormula(
                expression, varValues);
        return PdsSpreadHelper.toBigDecimal(result);
    }

    /**
     * 将计算结果写入目标字段
     */
    private void writeFormulaResult(PdsSpreadFullConfig.FieldMapping fm,
            String targetFieldKey,
            BigDecimal result,
            int rowIndex) {
        // Numeric text fields receive a formatted string, while other fields receive the
        // BigDecimal itself.
        if (fm.isNumericTextField()) {
            String formatted = PdsSpreadHelper.formatNumericForTextField(result, fm);
            // For a zero result, "1" is written first when the field is empty or already zero, so
            // that the final write moves the field from a different value to the formatted zero.
            // For example, a current 0 and a result 0 give writes of "1" and then the formatted
            // zero.
            if (result.compareTo(BigDecimal.ZERO) == 0) {
                try {
                    Object cur = model.getValue(targetFieldKey, rowIndex);
                    if (cur == null
                            || BigDecimal.ZERO.compareTo(PdsSpreadHelper.toBigDecimal(cur)) == 0) {
                        model.setValue(targetFieldKey, "1", rowIndex);
                    }
                } catch (Exception ignored) { // NOSONAR: 占位写入异常忽略
                }
            }
            model.setValue(targetFieldKey, formatted, rowIndex);
        } else {
            // For non-text fields, the placeholder ONE is written only when the current value is
            // null; an existing zero is overwritten directly.
            if (result.compareTo(BigDecimal.ZERO) == 0) {
                try {
                    Object cur = model.getValue(targetFieldKey, rowIndex);
                    if (cur == null) {
                        model.setValue(targetFieldKey, BigDecimal.ONE, rowIndex);
                    }
                } catch (Exception ignored) { // NOSONAR: 占位写入异常忽略
                }
            }
            model.setValue(targetFieldKey, result, rowIndex);
        }
    }

    /**
     * IF 函数文本求值（IFTEXT 语义：条件非 0 → 真文本，条件 0 → 假文本）
     *
     * <p>当 calcformulatag 可用时，使用 FormulaEngine 求值，引擎失败时降级到手动 IFTEXT 语义；
     * 无 calcformulatag 时直接使用手动 IFTEXT 语义。结果写入文本目标字段。</p>
     *
     * @param fm           字段映射
     * @param formula      原始公式
     * @param changedAlias 变更字段别名
     * @param colDimValue  列维度值
     * @param rowIndex    行索引
     */
    private void evaluateIfText(PdsSpreadFullConfig.FieldMapping fm,
            String formula, String changedAlias,
            String colDimValue, int rowIndex) {
        // 解析 IFTEXT(condField, trueText, falseText)
        String inner = formula.substring(FORMULA_IFTEXT_PREFIX.length(), formula.length() - 1);
        // The split keeps at most three parts, so commas inside the false text survive; for
        // example, IFTEXT(entryentity_chk, Yes, No, maybe) gives the false text "No, maybe". Fewer
        // than three parts abandons the formula.
        String[] parts = inner.split(",", 3);
        if (parts.length < 3) {
            return;
        }

        String conditionField = parts[0].trim();
        String trueText = parts[1].trim();
        String falseText = parts[2].trim();

        // 剥离前缀
        String entityPrefix = fullConfig.getEntryEntityKey() + "_";
        // The condition field is stripped to its bare alias so it can be compared with the
        // stripped changed alias.
        conditionField = PdsSpreadHelper.extractFieldName(conditionField, entityPrefix);

        // 检查条件字段是否触发
        if (changedAlias != null && !conditionField.equals(changedAlias)) {
            // On a single-field change, only a change to the condition field re-evaluates this
            // formula.
            return;
        }

        // 全量计算路径：检查 editCondition，跳过可编辑且满足条件的字段
        if (changedAlias == null && shouldSkipEditableFormula(fm, colDimValue, rowIndex)) {
            // Unlike the numeric path, a skipped text formula leaves the target as it is and
            // clears nothing.
            return;
        }

        // 将求值结果写入目标字段
        String formulaTag = fm.getCalcformulaTag();
        String textResult;

        // The engine sees only the condition field as a variable. A null engine result becomes
        // falseText, and an engine exception falls back to the manual rule below.
        if (formulaTag != null && !formulaTag.trim().isEmpty()) {
            // 引擎求值路径
            String expression = PdsFormulaEvaluator.resolveExpression(formulaTag, formula);
            String entityUnderscorePrefix = fullConfig.getEntryEntityKey() + "_";
            if (expression != null && expression.contains(entityUnderscorePrefix)) {
                expression = expression.replace(entityUnderscorePrefix, "");
            }
            // 准备变量值（字段值）供公式引擎替换
            Map<String, BigDecimal> fieldValues = resolveFieldValues(
                    Collections.singleton(conditionField), colDimValue, rowIndex);
            Map<String, Object> varValues = new HashMap<>(fieldValues);
            try {
                Object engineResult = FormulaEngine.execExcelFormula(
                        expression, varValues);
                textResult = engineResult != null ? engineResult.toString() : falseText;
            } catch (Exception e) {
                // 引擎执行失败 → 降级到手动 IFTEXT 语义
                BigDecimal condValue = resolveFieldValue(conditionField, colDimValue, rowIndex);
                // Any non-zero condition value picks trueText; a checked checkbox reads as 1, for
                // example, and picks trueText.
                textResult = condValue.compareTo(BigDecimal.ZERO) != 0 ? trueText : falseText;
            }
        } else {
            // 无 calcformulatag → 手动 IFTEXT 语义
            BigDecimal condValue = resolveFieldValue(conditionField, colDimValue, rowIndex);
            // A condition field that cannot be found reads as 0 and therefore picks falseText.
            textResult = condValue.compareTo(BigDecimal.ZERO) != 0 ? trueText : falseText;
        }

        String targetAlias = fm.resolveAlias();
        String targetFieldKey = resolveFieldKey(targetAlias, colDimValue);
        if (targetFieldKey != null && builder.getDynamicFieldKeys().contains(targetFieldKey)) {
            try {
                Object cur = model.getValue(targetFieldKey, rowIndex);
                // When the target is empty or already holds the same text, it is blanked first so
                // that the next write changes it from a different value; any other current text is
                // overwritten directly.
                if (cur == null || textResult.equals(cur.toString())) {
                    model.setValue(targetFieldKey, "", rowIndex);
                }
            } catch (Exception ignored) { // NOSONAR: 占位写入异常忽略
            }
            model.setValue(targetFieldKey, textResult, rowIndex);
        }
    }

    /**
     * 根据 aliasSuffix（如 "qty"）和 colDimValue 解析运行时 fieldKey，
     * 字段不存在时返回 null。
     */
    private String resolveFieldKey(String aliasSuffix, String colDimValue) {
        // 先尝试带列维度后缀的形式
        if (colDimValue != null) {
            // The dimension-specific key is tried first, so qty with dimension A tries qty_A
            // before qty. Null means neither key is among the builder's dynamic field keys.
            String dimKey = aliasSuffix + "_" + colDimValue;
            if (builder.getDynamicFieldKeys().contains(dimKey)) { return dimKey; }
        }
        if (builder.getDynamicFieldKeys().contains(aliasSuffix)) {
            return aliasSuffix;
        }
        return null;
    }

    /**
     * 解析指定字段在指定列维度下的单个标量值
     *
     * <p>用于 IF 条件判定等场景，从 Model 中读取指定字段的值。</p>
     *
     * @param aliasSuffix   字段别名（如 checkitem）
     * @param colDimValue  列维度值
     * @param rowIndex    行索引
     * @return 字段值（BigDecimal），如果字段不存在返回 0
     */
    private BigDecimal resolveFieldValue(String aliasSuffix, String colDimValue, int rowIndex) {
        // 拼接带分录前缀的完整 Key
        String aliasPrefix = fullConfig.getEntryEntityKey() + "_";
        // Lookup order is the entry-prefixed alias first (entryentity_qty_A, then entryentity_qty)
        // and then the bare alias (qty_A, then qty).
        String fullAlias = aliasPrefix + aliasSuffix;
        String fieldKey = resolveFieldKey(fullAlias, colDimValue);
        if (fieldKey == null) {
            // 降级：尝试不带前缀的
            fieldKey = resolveFieldKey(aliasSuffix, colDimValue);
        }
        if (fieldKey != null) {
            Object rawValue = model.getValue(fieldKey, rowIndex);
            // CHECKBOX 复选框：Boolean true→返回 1，false→0
            if (rawValue instanceof Boolean) {
                return ((Boolean) rawValue).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            // SELECT 下拉框：String 值→反向查找编码→BigDecimal
            if (rawValue instanceof String) {
                // For a string value in a SELECT mapping, the shown value is mapped back to its
                // combo code, and that code is parsed as a number. Strings in other mappings go
                // straight to toBigDecimal.
                PdsSpreadFullConfig.FieldMapping fm = builder != null
                        ? builder.getFieldKeyMappingMap().get(fieldKey) : null;
                if (fm != null && "9".equals(fm.getDataType())) {
                    String code = PdsEntryGridBuilder.reverseComboCode(
                            rawValue.toString(), fm);
                    return PdsSpreadHelper.toBigDecimal(code);
                }
            }
            return PdsSpreadHelper.toBigDecimal(rawValue);
        }
        // A field that cannot be found reads as zero, and so do missing IFTEXT conditions.
        return BigDecimal.ZERO;
    }

    /**
     * 清除 BOS 内核对数字字段的默认 0 值
     *
     * <p>当前值为 0 时，先写 BigDecimal.ONE 产生一次真实变更，再置 null。</p>
     */
    private void clearBosDefaultZero(PdsSpreadFullConfig.FieldMapping fm, String colDimValue, int rowIndex) {
        // Only a numeric mapping whose target key exists and currently holds a BigDecimal equal to
        // zero is cleared; null, non-BigDecimal and non-zero values are left alone.
        if (!fm.isNumericType()) {
            return;
        }
        String targetAlias = fm.resolveAlias();
        String targetFieldKey = resolveFieldKey(targetAlias, colDimValue);
        if (targetFieldKey == null || !builder.getDynamicFieldKeys().contains(targetFieldKey)) {
            return;
        }
        try {
            Object curVal = model.getValue(targetFieldKey, rowIndex);
            if (!(curVal instanceof BigDecimal)) {
                return;
            }
            if (((BigDecimal) curVal).compareTo(BigDecimal.ZERO) != 0) {
                return;
            }
            // 先写 1 触发 0→1 真实变更
            model.setValue(targetFieldKey, BigDecimal.ONE, rowIndex);
            // 再置 null，清除 BOS 默认 0
            model.setValue(targetFieldKey, null, rowIndex);
        } catch (Exception ignored) { // NOSONAR: 占位写入异常忽略
            // 写入失败时 fallback 写 0 兜底
            try {
                model.setValue(targetFieldKey, BigDecimal.ZERO, rowIndex);
            } catch (Exception inner) { // NOSONAR: 托底赋0失败忽略
            }
        }
    }

}
