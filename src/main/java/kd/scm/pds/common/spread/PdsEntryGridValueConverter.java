/*
 * Converts a raw cell value into what the grid model takes for one column, looking up the column's
 * FieldMapping by key and branching on its dataType code and numeric flags. Check order matters:
 * null and empty numeric strings become null, Booleans and combo codes are resolved next, then
 * dates, then any value PdsSpreadDisplayConverter.formatDate accepts, then DynamicObjects and
 * numbers. formatNumericForTextField delegates to PdsSpreadHelper, and toBigDecimal is a
 * standalone numeric normaliser.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

/**
 * Entry Grid 值转换工具类（无状态纯函数）。
 *
 * <p>职责：
 * <ul>
 *   <li>将缓存中的值转换为模型期望的类型</li>
 *   <li>统一为 BigDecimal 以便 String.valueOf 保留精度</li>
 * </ul>
 *
 * <p>所有方法为 static，无实例状态，线程安全。</p>
 */
final class PdsEntryGridValueConverter {

    private PdsEntryGridValueConverter() {
        // 工具类，禁止实例化
    }

    /**
     * 值转换（转换为模型期望的类型）。
     * 转换规则按优先级排列：Boolean → combo → date → BasedataProp → numeric。
     *
     * <p>数值字段的空字符串视为 null；数值字段的 String 输入转为 BigDecimal，无法解析时返回 null。</p>
     */
    static Object convertValueForModel(String fieldKey, Object value,
                                       Map<String, FieldMapping> fieldKeyMappingMap) {
        if (value == null) {
            return null;
        }
        // fieldKeyMappingMap must be non-null; a key without a mapping leaves fm and dataType
        // null.
        FieldMapping fm = fieldKeyMappingMap.get(fieldKey);
        String dataType = fm != null ? fm.getDataType() : null;

        // 数值字段的空字符串视为空值
        if (value instanceof String && ((String) value).isEmpty() &&
                fm != null && fm.isNumericType()) {
            return null;
        }

        // Boolean：下拉字段转代码后继续处理，布尔字段原样返回，其他返回显示文本
        if (value instanceof Boolean) {
            // Example: true with dataType "9" becomes "1" and falls into the combo lookup; with
            // "7" it is returned as is; with any other or no dataType it becomes display text.
            if (!"9".equals(dataType)) {
                if (!"7".equals(dataType)) {
                    return PdsSpreadDisplayConverter.toBooleanDisplay(value);
                }
                return value;
            }
            // 下拉 combo：Boolean → "1"/"0"
            value = Boolean.TRUE.equals(value) ? "1" : "0";
        }

        // combo 类型：code → 显示名称
        if ("9".equals(dataType)) {
            Map<String, String> comboMapping = PdsEntryGridBuilder.parseComboMapping(fm);
            // The code is trimmed before lookup, so " 2 " matches key "2"; a code missing from the
            // mapping returns null rather than the raw value.
            String display = comboMapping.get(value.toString().trim());
            return display;
        }

        // date 类型：Date 原样返回，其他值尝试格式化
        if ("5".equals(dataType)) {
            if (value instanceof Date) {
                return value; // Date 原样传递给日期字段
            }
            String dateFmt = PdsSpreadDisplayConverter.formatDate(value);
            // When formatDate returns null, the raw value is passed through unchanged.
            return dateFmt != null ? dateFmt : value;
        }

        // 日期格式转换（非 dataType=5 的日期值，返回 String）
        String formatted = PdsSpreadDisplayConverter.formatDate(value);
        if (formatted != null) {
            return formatted;
        }

        // DynamicObject → 显示字段文本；返回 String
        if (value instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) value;
            // Text columns ignore displayProp: name first, and the primary key when name is null,
            // empty or unreadable.
            if ("A".equals(dataType)) {
                // 文本字段：取 name，为空时取主键
                try {
                    String name = dynObj.getString("name");
                    return name != null && !name.isEmpty() ? name
                            : String.valueOf(dynObj.getPkValue());
                } catch (Exception e) {
                    return String.valueOf(dynObj.getPkValue());
                }
            }
            // 优先读 displayProp 配置的字段，默认读 "name"
            String displayProp = fm != null ? fm.getDisplayProp() : null;
            String propName = (displayProp != null && !displayProp.trim().isEmpty())
                    ? displayProp.trim() : "name";
            try {
                String displayText = dynObj.getString(propName);
                return displayText;
            } catch (Exception e) {
                return dynObj.toString();
            }
        }
        // 数值文本字段：Number 统一为 BigDecimal 后格式化为文本
        if (value instanceof Number && fm != null && fm.isNumericTextField()) {
            // Example: Integer 5 becomes 5.0, and Double 0.1 becomes 0.1, because
            // BigDecimal.valueOf goes through Double.toString.
            BigDecimal bd = value instanceof BigDecimal
                    ? (BigDecimal) value : BigDecimal.valueOf(((Number) value).doubleValue());
            return formatNumericForTextField(bd, fm);
        }
        // 数值字段的 String → BigDecimal，无法解析时返回 null
        if (value instanceof String && fm != null && fm.isNumericType()) {
            try {
                // Only plain BigDecimal syntax parses: "12.50" keeps scale 2, while "1,000" or
                // "abc" yields null.
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value;
    }

    /** 将公式求值结果或 String 转为 BigDecimal 以便 String.valueOf 保留精度。 */
    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Non-BigDecimal numbers go through double, so Integer 7 becomes 7.0.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            // Anything else is parsed from its trimmed text, so " 3.50 " gives 3.50; unparsable
            // text gives null.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 数值格式化为 String，委托给 PdsSpreadHelper.formatNumericForTextField。
     */
    static String formatNumericForTextField(BigDecimal value, FieldMapping fm) {
        return PdsSpreadHelper.formatNumericForTextField(value, fm);
    }
}
