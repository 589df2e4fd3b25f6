/*
 * Converts cell values between their stored form and the text shown in the spread table and list
 * views. The source-to-display methods mostly delegate to PdsDisplayValueConverter. The reverse
 * direction turns boolean text back into Boolean and maps combo display text back to codes, using
 * either parallel item/value lists or a prebuilt map. The reversal entry points dispatch on a
 * column's dataType: "7" goes to boolean parsing, "9" goes to combo mapping, and anything else is
 * returned unchanged. buildExtraColLookup is meant to be built once and then passed to
 * reverseDisplayValue for many cells, while resolveComboItems rebuilds it on every call.
 */
package kd.scm.pds.common.spread;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pds.common.dataresolve.PdsDisplayValueConverter;

/**
 * 表格视图/列表视图 源值 ↔ 展示值 转换工具。
 * <p>
 * 部分方法委托 PdsDisplayValueConverter；下拉 Map 版本与 ExtraCol 反转逻辑在此类实现。
 */
public final class PdsSpreadDisplayConverter {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private PdsSpreadDisplayConverter() {}

    // ==================== 常量（委托 PdsDisplayValueConverter） ====================

    public static final String BOOL_TRUE_DISPLAY =
            PdsDisplayValueConverter.BOOL_TRUE_DISPLAY;

    public static final String BOOL_FALSE_DISPLAY =
            PdsDisplayValueConverter.BOOL_FALSE_DISPLAY;

    public static final List<String> BOOLEAN_COMBO_ITEMS =
            PdsDisplayValueConverter.BOOLEAN_COMBO_ITEMS;

    // ==================== 源值 → 展示值 ====================

    /**
     * 日期对象 → 日期字符串（委托 PdsDisplayValueConverter）。
     */
    public static String formatDate(Object value) {
        return PdsDisplayValueConverter.formatDate(value);
    }

    /**
     * 布尔值 → 展示文本（委托 PdsDisplayValueConverter）。
     */
    public static String toBooleanDisplay(Object value) {
        return PdsDisplayValueConverter.toBooleanDisplay(value);
    }

    /**
     * 下拉 code → 展示文本（两个 List 版本，委托 PdsDisplayValueConverter）。
     */
    public static String toComboDisplay(Object value, List<String> items,
                                         List<String> itemValues) {
        return PdsDisplayValueConverter.toComboDisplay(value, items, itemValues);
    }

    /**
     * 下拉 code → 展示文本（Map 版本，O(1) 查找）。
     *
     * @param value       源值（可能是 code）
     * @param valueToItem code → display
     * @param items       原始展示文本列表（做兜底校验）
     * @return 展示文本；code 找不到时返回原始值
     */
    public static String toComboDisplay(Object value,
                                         Map<String, String> valueToItem,
                                         List<String> items) {
        // Null becomes an empty string, but blank input returns the trimmed (empty) string; a
        // surrounding-space code such as " A1 " is trimmed to "A1" before any lookup.
        if (value == null) return "";
        String val = value.toString().trim();
        if (val.isEmpty()) return val;

        // 1. Map 精确查找（O(1)）
        if (valueToItem != null && !valueToItem.isEmpty()) {
            // Example: with valueToItem {"A1":"Open"}, "A1" returns "Open"; keys must match the
            // trimmed text exactly, with no case folding.
            String mapped = valueToItem.get(val);
            if (mapped != null) return mapped;
        }

        // 2. 原始值恰好就是展示文本（兜底）
        if (items != null && !items.isEmpty()) {
            // Only reached when the map has no entry; a value already equal to a display item
            // comes back unchanged, so passing display text through again is idempotent.
            for (String item : items) {
                if (val.equals(item)) return item;
            }
        }

        // 3. 找不到返回原始值
        return val;
    }

    // ==================== 展示值 → 源值 ====================

    /**
     * "是"/"否" → Boolean true/false。保持 Boolean 类型不变。
     */
    public static Object fromBooleanDisplay(Object value) {
        // Boolean input is returned as-is, so an already reversed value can be passed through
        // repeatedly without change.
        if (value == null) return null;
        if (value instanceof Boolean) return value;

        String s = value.toString().trim();
        // Whitespace-only input is treated as no value and yields null, not an empty string.
        if (s.isEmpty()) return null;

        // Examples: "Y", "true" and "1" give TRUE, while "N", "FALSE" and "0" give FALSE;
        // unrecognised text such as "maybe" falls through and the original untrimmed object is
        // returned.
        if (isTrueString(s)) {
            return Boolean.TRUE;
        }
        if (isFalseString(s)) {
            return Boolean.FALSE;
        }

        // 无法识别，保持原样
        return value;
    }

    /**
     * 展示文本 → code（两个 List 版本）。
     * 找不到时保持展示文本不变。
     */
    public static Object fromComboDisplay(Object value, List<String> items,
                                           List<String> itemValues) {
        if (value == null) return null;
        String val = value.toString().trim();
        // Without display items, nothing can be matched, so the trimmed text is returned rather
        // than the original object.
        if (val.isEmpty() || items == null || items.isEmpty()) return val;

        if (itemValues != null && !itemValues.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                // Items and itemValues are matched by position, so the i < itemValues.size() guard
                // keeps a shorter value list from throwing. Example: items ["Open","Closed"] with
                // values ["1","2"] turns " Closed " into "2".
                if (val.equals(items.get(i)) && i < itemValues.size()) {
                    return itemValues.get(i);
                }
            }
        }

        // 已经是 value 或找不到
        return val;
    }

    /**
     * 展示文本 → code（Map 版本，O(1) 查找）。
     *
     * @param value       展示值
     * @param itemToValue display → code
     * @return code；找不到时保持展示文本不变
     */
    public static Object fromComboDisplay(Object value,
                                           Map<String, String> itemToValue) {
        if (value == null) return null;
        String val = value.toString().trim();
        if (val.isEmpty()) return val;

        // Map 精确查找（O(1)）
        if (itemToValue != null && !itemToValue.isEmpty()) {
            // itemToValue is keyed by display text; a code that is not a key, such as "2", is
            // returned unchanged.
            String mapped = itemToValue.get(val);
            if (mapped != null) return mapped;
        }

        // 已经是 value（兜底，返回展示文本本身）
        return val;
    }

    // ==================== 统一展示值反转（FieldMapping 版本 + ExtraCol 版本） ====================

    /**
     * FieldMapping 版本的统一反转。
     * 适用于 fullConfig 中 FieldMapping。
     * <p>
     * 对于通过 ExtraColConfig 传入的场景，
     * 应使用 {@link #reverseDisplayValue(Object, String, Map)} 版本。
     */
    public static Object reverseDisplayValueByFm(Object value, PdsSpreadFullConfig.FieldMapping fm) {
        // A null mapping or a null value short-circuits, so the null is returned rather than
        // converted to an empty string.
        if (fm == null || value == null) return value;
        String dataType = fm.getDataType();

        if ("7".equals(dataType)) {
            return fromBooleanDisplay(value);
        }

        if ("9".equals(dataType)) {
            // The loop below treats the parsed mapping's keys as codes and its values as display
            // text, which is the reverse of a direct get. It returns the key of the first entry
            // whose value equals the trimmed text.
            Map<String, String> mapping = PdsEntryGridComboHelper.parseComboMapping(fm);
            if (!mapping.isEmpty()) {
                String displayText = value.toString().trim();
                for (Map.Entry<String, String> entry : mapping.entrySet()) {
                    if (displayText.equals(entry.getValue())) {
                        return entry.getKey();
                    }
                }
            }
        }
        // Unmatched combo text and all other dataTypes return the original, untrimmed value.
        return value;
    }

    // ==================== ExtraCol 版本 ====================

    /**
     * 预构建 fieldKey → ExtraColConfig 查找表。
     * 可在循环外调用一次，供多次反转复用。
     */
    public static Map<String, PdsSpreadMatrixConfig.ExtraColConfig> buildExtraColLookup(
            PdsSpreadFullConfig fullConfig) {
        if (fullConfig == null || fullConfig.getDisplayConfig() == null) {
            return Collections.emptyMap();
        }
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraCols =
                fullConfig.getDisplayConfig().getExtraCols();
        if (extraCols == null || extraCols.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keyed by getFieldKey; if two extra columns share a key, the later one in the list
        // replaces the earlier one.
        Map<String, PdsSpreadMatrixConfig.ExtraColConfig> lookup =
                new HashMap<>(extraCols.size());
        for (PdsSpreadMatrixConfig.ExtraColConfig ec : extraCols) {
            lookup.put(ec.getFieldKey(), ec);
        }
        return lookup;
    }

    /**
     * 统一的展示值 → 存储值反转（ExtraCol 版本）。
     * <p>
     * 将用户输入的展示值反转为存储值：
     *   - 布尔列：用户填"是"/"否" → Boolean true/false
     *   - 下拉列：用户填展示文本 → code
     *   - 其他列（单行文本、多行文本、链接等）：保持原值
     * <p>
     * 反转顺序：
     * <ol>
     *   <li>查找 ExtraColConfig：有配置 → 按 dataType 反转</li>
     *   <li>无配置 → 返回原值</li>
     * </ol>
     *
     * @param value      用户输入的展示值
     * @param fieldAlias 字段别名（如 terms_of_payment），用于查找 ExtraColConfig
     * @param extraColLookup 预构建的 ExtraColConfig 查找表
     * @return 存储值（code / Boolean）
     */
    public static Object reverseDisplayValue(Object value, String fieldAlias,
                                              Map<String, PdsSpreadMatrixConfig.ExtraColConfig> extraColLookup) {
        // An empty lookup, as returned by buildExtraColLookup when there are no extra columns,
        // disables all reversal.
        if (extraColLookup == null || extraColLookup.isEmpty()) {
            return value; // 无扩展字段配置，保持原值
        }

        // 查找 ExtraColConfig
        PdsSpreadMatrixConfig.ExtraColConfig ec = extraColLookup.get(fieldAlias);
        // Fields with no ExtraColConfig are left untouched.
        if (ec == null) {
            // 无 ExtraColConfig → 非扩展字段，不做反转（如单行/多行/链接文本）
            return value;
        }

        String dataType = ec.getDataType();
        if ("7".equals(dataType)) {
            return fromBooleanDisplay(value);
        }
        if ("9".equals(dataType)) {
            // 优先用 Map 版本（O(1)），回退到 List 版本
            Map<String, String> itemToValue = ec.getComboItemToValueMap();
            if (itemToValue != null) {
                return fromComboDisplay(value, itemToValue);
            }
            return fromComboDisplay(value, ec.getComboItems(), ec.getComboItemValues());
        }
        // 有 ExtraColConfig 但非下拉/布尔类型 → 不做反转
        return value;
    }

    // ==================== 是/否枚举统一解析 ====================

    /**
     * 布尔下拉项，取当前语言的显示文本。
     */
    public static List<String> booleanComboItems() {
        // Built on every call from toBooleanDisplay, so the texts follow whatever that method
        // returns at call time, not the constants captured at class load.
        return Arrays.asList(toBooleanDisplay(true), toBooleanDisplay(false));
    }

    /**
     * Accepts both the BOOL_TRUE_DISPLAY constant and the current toBooleanDisplay(true) text,
     * plus "true", "1" and "Y"; "true" and "Y" are matched case-insensitively.
     */
    private static boolean isTrueString(String s) {
        return BOOL_TRUE_DISPLAY.equals(s)
                || toBooleanDisplay(true).equals(s)
                || "true".equalsIgnoreCase(s)
                || "1".equals(s)
                || "Y".equalsIgnoreCase(s);
    }

    /**
     * Mirrors isTrueString with "false", "0" and "N". fromBooleanDisplay checks the true set
     * first, so any string in both sets resolves to TRUE.
     */
    private static boolean isFalseString(String s) {
        return BOOL_FALSE_DISPLAY.equals(s)
                || toBooleanDisplay(false).equals(s)
                || "false".equalsIgnoreCase(s)
                || "0".equals(s)
                || "N".equalsIgnoreCase(s);
    }

    // ==================== ExtraCol 展示项解析 ====================

    /**
     * 从 fullConfig 的 ExtraColConfig 中获取某字段的展示项列表。
     * 仅下拉(dataType=9)和布尔(dataType=7)返回展示项；其他返回 null。
     */
    public static List<String> resolveComboItems(String fieldAlias,
                                                  PdsSpreadFullConfig fullConfig) {
        // The lookup is rebuilt here on each call, so calls inside a loop repeat the map
        // construction.
        Map<String, PdsSpreadMatrixConfig.ExtraColConfig> lookup =
                buildExtraColLookup(fullConfig);
        PdsSpreadMatrixConfig.ExtraColConfig ecConfig = lookup.get(fieldAlias);
        if (ecConfig == null) return null;
        String dataType = ecConfig.getDataType();
        boolean isCombo = "9".equals(dataType);
        boolean isBoolean = "7".equals(dataType);
        if (!isCombo && !isBoolean) return null;
        // Boolean columns ignore any configured combo items and always offer the two boolean
        // display texts.
        if (isBoolean) return booleanComboItems();
        return ecConfig.getComboItems();
    }
}
