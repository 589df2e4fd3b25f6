package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 表格导入导出值转换器。
 * <p>
 * 处理配置驱动的导入导出：别名查询构建、DataValidation 下拉框注入、
 * 导出/导入时的类型感知值转换。
 * <p>
 * {@link PdsSpreadDisplayConverter} 处理显示层转换（布尔→文本、Date→格式化字符串），
 * 本类处理导入导出特有的转换（combo code↔名称映射、数值精度调整）。
 *
 * @see PdsSpreadDisplayConverter 显示层转换器
 */
public final class PdsSpreadIOValueConverter {
    private PdsSpreadIOValueConverter() { }

    // ==================== 别名映射 ====================

    /**
     * 构建别名→FieldMapping 查找表。
     * <p>同时以 alias（动态列）和 fieldName（点格式，静态列）为 key。
     *
     * @param fullConfig 展开式配置
     * @return 别名→FieldMapping 查找表
     */
    public static Map<String, PdsSpreadFullConfig.FieldMapping> buildAliasMappingLookup(
            PdsSpreadFullConfig fullConfig) {
        // Returns an empty mutable map, so callers can add to it either way.
        if (fullConfig == null || fullConfig.getFieldMappings() == null) {
            return new HashMap<>(0);
        }
        List<FieldMapping> mappings = fullConfig.getFieldMappings();
        // Sized for two keys per mapping, since each mapping may be registered under both its
        // alias and its fieldName.
        Map<String, FieldMapping> lookup = new HashMap<>(mappings.size() * 2);
        for (FieldMapping fm : mappings) {
            String alias = fm.resolveAlias();
            if (alias != null) {
                // A later mapping with the same key replaces an earlier one.
                lookup.put(alias, fm);
            }
            String fieldKey = fm.getFieldName();
            // A dotted fieldName is added alongside its alias, for example "material.name"
            // registers both "material_name" and "material.name". A name without dots equals its
            // computed alias and is stored once.
            if (fieldKey != null && !fieldKey.equals(alias)) {
                lookup.put(fieldKey, fm);
            }
        }
        return lookup;
    }

    // ==================== 导出值转换 ====================

    /**
     * 导出专用值转换（代码值 → 显示值）。
     * <p>导出场景职责：
     * <ul>
     *   <li>布尔→显示文本（委托 {@link PdsSpreadDisplayConverter#toBooleanDisplay}）</li>
     *   <li>combo 值→显示文本</li>
     *   <li>数值精度→对齐 NumberFormat 精度</li>
     *   <li>日期对象→格式化字符串</li>
     * </ul>
     *
     * @param value 原始值
     * @param fm 字段映射（可为 null）
     * @return 转换后的值（value 为 null 时返回 null）
     */
    public static Object convertForExport(Object value, FieldMapping fm) {
        if (value == null) return value;
        // Date 类型：直接格式化，无需字段映射
        if (value instanceof java.util.Date) {
            // This check comes before the null and type checks, so Date values are formatted for
            // every column, including combo and numeric ones.
            return PdsSpreadDisplayConverter.formatDate(value);
        }
        if (fm == null) return value;

        String dataType = fm.getDataType();
        if (dataType == null) return value;

        switch (dataType) {
            case FieldMapping.DT_BOOLEAN:
                return PdsSpreadDisplayConverter.toBooleanDisplay(value);
            case FieldMapping.DT_COMBO:
                return convertComboForExport(value, fm);
            case FieldMapping.DT_BASEDATA:
                // 基础资料：原值输出
                return value;
            case FieldMapping.DT_DATE:
                String dateOut = PdsSpreadDisplayConverter.formatDate(value);
                // A null from formatDate means the value was not formatted, so the original is
                // exported.
                return dateOut != null ? dateOut : value;
            case FieldMapping.DT_DECIMAL:
            case FieldMapping.DT_INTEGER:
            case FieldMapping.DT_LONG:
                return convertNumericForExport(value, fm);
            default:
                // Text, dynamic combo and unknown type codes also pass through formatDate. When it
                // returns null, the value is exported unchanged.
                String dateFormatted = PdsSpreadDisplayConverter.formatDate(value);
                return dateFormatted != null ? dateFormatted : value;
        }
    }

    /**
     * 导出专用：combo 值 → 显示文本。
     * <p>通过 {@link PdsEntryGridComboHelper#parseComboMapping} 获取 code→显示文本映射。
     *
     * @param value 原始值
     * @param fm 字段映射
     * @return 显示文本，找不到映射时返回原值
     */
    private static Object convertComboForExport(Object value, FieldMapping fm) {
        String strVal = value.toString().trim();
        // A whitespace-only value exports as "" rather than null. Codes are matched after
        // trimming.
        if (strVal.isEmpty()) return strVal;
        Map<String, String> codeToDisplay = PdsEntryGridComboHelper.parseComboMapping(fm);
        if (codeToDisplay.isEmpty()) return strVal;
        String display = codeToDisplay.get(strVal);
        // An unknown code is exported as the trimmed code text.
        return (display != null) ? display : strVal;
    }

    /**
     * 导出专用：数值精度对齐。
     * <p>根据 NumberFormat 格式（{@link PdsSpreadHelper#parseScaleFromFormat}）
     * 或默认精度将数值四舍五入到目标位数。
     * <p>支持以下输入类型：
     * <ul>
     *   <li>{@link BigDecimal}：直接精度调整</li>
     *   <li>{@link Number}（非 BigDecimal）：转换为 BigDecimal 后精度调整</li>
     *   <li>{@link String}：尝试解析为 BigDecimal 后精度调整，解析失败返回原值</li>
     *   <li>其他类型：返回原值（不转换）</li>
     * </ul>
     *
     * @param value 原始数值（BigDecimal / Number / String / 其他）
     * @param fm 字段映射
     * @return 精度调整后的值，或原值（无法转换时）
     */
    private static Object convertNumericForExport(Object value, FieldMapping fm) {
        if (value instanceof BigDecimal) {
            return formatBigDecimal((BigDecimal) value, fm);
        }
        if (value instanceof Number) {
            // Converted through the double's shortest decimal string, so an Integer 5 becomes 5.00
            // at scale 2, and a Float 0.1f becomes 0.10000000149011612 before rounding to 0.10.
            BigDecimal bd = BigDecimal.valueOf(((Number) value).doubleValue());
            return formatBigDecimal(bd, fm);
        }
        if (value instanceof String) {
            try {
                // Trimmed before parsing. Text such as "1,234" does not parse and is returned
                // untrimmed as given.
                BigDecimal bd = new BigDecimal(((String) value).trim());
                return formatBigDecimal(bd, fm);
            } catch (NumberFormatException e) {
                return value; // 解析失败，返回原值（不抛异常）
            }
        }
        return value;
    }

    /**
     * 按 NumberFormat 精度将 BigDecimal 四舍五入。
     * <p>精度来源：
     * <ol>
     *   <li>优先：{@link PdsSpreadHelper#parseScaleFromFormat} 从 NumberFormat 解析</li>
     *   <li>兜底：默认精度 2 位</li>
     * </ol>
     *
     * @param bd 原始 BigDecimal 值
     * @param fm 字段映射
     * @return 精度调整后的 BigDecimal
     */
    private static BigDecimal formatBigDecimal(BigDecimal bd, FieldMapping fm) {
        // 2 is the fallback scale. With scale 2, 2.345 becomes 2.35 and -2.345 becomes -2.35
        // (HALF_UP rounds away from zero on a tie). 5 is padded to 5.00.
        int scale = PdsSpreadHelper.parseScaleFromFormat(fm.getFormat(), 2);
        return bd.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    // ==================== 导入值转换 ====================

    /**
     * 导入反向转换：显示值 → 实际值。
     * <ul>
     *   <li>布尔：显示文本 → Boolean（委托 {@link PdsSpreadDisplayConverter#fromBooleanDisplay}）</li>
     *   <li>下拉框：显示文本 → code 值</li>
     *   <li>基础资料（DT_BASEDATA）、日期：去除首尾空白后的文本</li>
     *   <li>数值：解析为 BigDecimal 后交由 {@link PdsSpreadHelper#formatNumericForTextField} 处理</li>
     * </ul>
     *
     * @param cellValue Excel 单元格原始值
     * @param fm 字段映射
     * @return 转换后的值，空值时返回 null
     */
    public static Object convertForImport(String cellValue, FieldMapping fm) {
        // Blank cells become null for every column, before the mapping is consulted.
        if (cellValue == null || cellValue.trim().isEmpty()) return null;
        // Without a mapping or type, the cell text is returned untrimmed.
        if (fm == null) return cellValue;

        String dataType = fm.getDataType();
        if (dataType == null) return cellValue;

        switch (dataType) {
            case FieldMapping.DT_BOOLEAN:
                return convertBooleanForImport(cellValue);
            case FieldMapping.DT_COMBO:
                return convertComboForImport(cellValue, fm);
            case FieldMapping.DT_BASEDATA:
                // Base data and dates stay as trimmed text. No lookup or date parsing happens
                // here.
                return cellValue.trim();
            case FieldMapping.DT_DATE:
                return cellValue.trim();
            case FieldMapping.DT_DECIMAL:
            case FieldMapping.DT_INTEGER:
            case FieldMapping.DT_LONG:
                return convertNumericForImport(cellValue, fm);
            default:
                // Other types pass the cell text through formatDate and keep the original text
                // when it returns null.
                String importDateFormatted = PdsSpreadDisplayConverter.formatDate(cellValue);
                return importDateFormatted != null ? importDateFormatted : cellValue;
        }
    }

    /**
     * 导入专用：布尔显示值 → Boolean。
     * <p>委托 {@link PdsSpreadDisplayConverter#fromBooleanDisplay}，仅返回 Boolean 类型。
     *
     * @param cellValue Excel 中的显示文本
     * @return Boolean 或 null（无效值时）
     */
    private static Object convertBooleanForImport(String cellValue) {
        String trimmed = cellValue.trim();
        if (trimmed.isEmpty()) return null;
        Object result = PdsSpreadDisplayConverter.fromBooleanDisplay(trimmed);
        // Any non-Boolean result yields null rather than the raw text.
        return (result instanceof Boolean) ? result : null;
    }

    /**
     * 导入专用：下拉框显示文本 → code 值。
     * <p>通过 {@link PdsEntryGridComboHelper#parseComboMapping} 获取 code→显示文本映射并逆向查找。
     * 找不到映射，返回原始文本（兜底，不中断导入流程）。
     *
     * @param cellValue Excel 中的显示文本
     * @param fm 字段映射
     * @return code 值（找到映射时）或原始文本（找不到映射时）
     */
    private static Object convertComboForImport(String cellValue, FieldMapping fm) {
        String trimmed = cellValue.trim();
        if (trimmed.isEmpty()) return null;
        Map<String, String> codeToDisplay = PdsEntryGridComboHelper.parseComboMapping(fm);
        // With no mapping available, the trimmed text is imported as is.
        if (codeToDisplay.isEmpty()) return trimmed;
        // 逆向查找：显示文本对应的 code 值
        for (Map.Entry<String, String> entry : codeToDisplay.entrySet()) {
            // The first code in map iteration order whose display text matches wins. If two codes
            // share a display text, the later one is never produced on import.
            if (trimmed.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        // Unmatched text is kept, so one unknown option does not stop the import.
        return trimmed;
    }

    /**
     * 导入专用：数值显示文本 → 数值。
     * <p>去除首尾空白后解析为 BigDecimal，再按字段格式处理。
     *
     * @param cellValue Excel 中的数值显示文本
     * @param fm 字段映射
     * @return 格式化后的数值，解析失败时返回原始文本
     */
    private static Object convertNumericForImport(String cellValue, FieldMapping fm) {
        try {
            BigDecimal bd = new BigDecimal(cellValue.trim());
            // Parsing ignores surrounding blanks. On failure, the original untrimmed cell text is
            // returned.
            return PdsSpreadHelper.formatNumericForTextField(bd, fm);
        } catch (NumberFormatException e) {
            return cellValue;
        }
    }

    // ==================== 导入：DataValidation 下拉框 ====================

    /**
     * 对指定列的数据区域注入下拉校验（combo / boolean 字段）。
     * <p>使用 Apache POI 的 {@link DataValidationHelper#createExplicitListConstraint}
     * 在指定列的数据区域注入下拉列表。
     * <p>适用场景：
     * <ul>
     *   <li>combo 字段（DT_COMBO）：映射中的显示文本列表</li>
     *   <li>boolean 字段（DT_BOOLEAN）：布尔显示文本</li>
     * </ul>
     *
     * @param sheet POI XSSFSheet
     * @param colIndex 列索引
     * @param dataStartRow 数据起始行索引
     * @param dataEndRow 数据结束行索引
     * @param fm 字段映射（提供 combo/boolean 字段选项）
     */
    public static void applyDataValidation(XSSFSheet sheet, int colIndex, int dataStartRow, int dataEndRow, FieldMapping fm) {
        // Rows are zero-based and inclusive. A start after the end, or a column with no options,
        // adds no validation.
        if (fm == null || dataStartRow > dataEndRow) return;
        String[] options = resolveDropdownOptions(fm);
        if (options == null || options.length == 0) return;

        try {
            DataValidationHelper dvHelper = sheet.getDataValidationHelper();
            DataValidationConstraint constraint = dvHelper.createExplicitListConstraint(options);
            // POI takes first row, last row, first column, last column, so this covers a single
            // column.
            CellRangeAddressList addressList = new CellRangeAddressList(
                    dataStartRow, dataEndRow, colIndex, colIndex);
            DataValidation validation = dvHelper.createValidation(constraint, addressList);
            // With the error box on, Excel rejects typed entries that are not in the list.
            validation.setShowErrorBox(true);
            validation.setSuppressDropDownArrow(true);
            // 不显示提示框
            validation.setShowPromptBox(false);
            // Any failure here, for example an option list Excel cannot hold, drops only this
            // column's dropdown. The exception is swallowed.
            sheet.addValidationData(validation);
        } catch (Exception e) {
            // DataValidation 注入异常不中断导出流程，仅跳过
        }
    }

    /**
     * 根据字段类型解析下拉选项列表。
     * <p>支持两种类型：
     * <ul>
     *   <li>{@link FieldMapping#DT_BOOLEAN}：固定返回布尔真/假显示文本</li>
     *   <li>{@link FieldMapping#DT_COMBO}：从 combo 映射解析</li>
     * </ul>
     *
     * @param fm 字段映射
     * @return 下拉选项数组，无选项时返回 null
     */
    private static String[] resolveDropdownOptions(FieldMapping fm) {
        if (fm == null) return null;
        String dataType = fm.getDataType();
        if (FieldMapping.DT_BOOLEAN.equals(dataType)) {
            // boolean 字段固定下拉，显示文本取自 PdsSpreadDisplayConverter
            return PdsSpreadDisplayConverter.booleanComboItems().toArray(new String[0]);
        }
        if (FieldMapping.DT_COMBO.equals(dataType)) {
            return resolveComboDropdownOptions(fm);
        }
        return null;
    }

    /**
     * 解析 combo 字段的下拉选项。
     * <p>通过 {@link PdsEntryGridComboHelper#parseComboMapping} 获取 code→显示文本映射表，
     * 提取所有非空显示文本作为下拉选项。
     *
     * @param fm 字段映射
     * @return 下拉选项数组，映射为空或无有效显示文本时返回 null
     */
    private static String[] resolveComboDropdownOptions(FieldMapping fm) {
        Map<String, String> codeToDisplay = PdsEntryGridComboHelper.parseComboMapping(fm);
        // Null tells the caller to add no dropdown.
        if (codeToDisplay.isEmpty()) return null;
        // codeToDisplay：code→display 映射，取所有 value（display text）作为下拉选项
        List<String> options = new ArrayList<>(codeToDisplay.size());
        for (String display : codeToDisplay.values()) {
            // Null or empty display texts are not offered as choices.
            if (display != null && !display.isEmpty()) {
                options.add(display);
            }
        }
        // Returns null, not an empty array, when nothing usable remains.
        return options.isEmpty() ? null : options.toArray(new String[0]);
    }
}
