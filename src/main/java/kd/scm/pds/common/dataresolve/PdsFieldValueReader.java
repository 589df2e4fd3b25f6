package kd.scm.pds.common.dataresolve;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 字段取值统一入口。
 *
 * <p>根据 <b>dataType</b>（"0" | "1" | "2" | "3" | "7" | "8" | "9"，其它走 default）分发取值；
 * 实际取值路径由 {@link PdsDisplayPropRegistry#resolveDisplayPath} 决定，displayProp 仅在 dataType="8" 时生效。
 *
 * <p><b>dataType 为 null 或空时返回 row.get(actualPath)</b>。
 *
 * <p><b>线程安全</b>：本类无状态，所有方法 thread-safe。
 */
public final class PdsFieldValueReader {

    private PdsFieldValueReader() {
        /* 工具类，禁止实例化。 */
    }

    /**
     * 按数据类型取字段值。
     *
     * @param row         顶层 Entity 一行
     * @param fieldName   字段路径
     * @param dataType    数据类型码字符串（"0" 文本 / "1" 整数 / "2" 长整 / "3" 数值 / "7" 布尔 / "8" basedata / "9" 枚举）
     * @param displayProp basedata 展示属性（仅 dataType="8" 生效；为空时按注册表决定）
     * @return 取出的字段值（已按 dataType 转型）；row 或 fieldName 为 null、命中 ByItem 等情况返回 null
     */
    public static Object readValue(DynamicObject row, String fieldName, String dataType, String displayProp) {
        if (row == null || fieldName == null) {
            return null;
        }
        // The path is resolved before the type check, but only type "8" changes it, so every other
        // type reads fieldName unchanged.
        String actualPath = PdsDisplayPropRegistry.resolveDisplayPath(fieldName, dataType, displayProp);

        if (dataType == null || dataType.isEmpty()) {
            return row.get(actualPath);
        }
        switch (dataType) {
            case PdsDataTypeConstant.DT_TEXT: {
                // 单行文本（"ByItem" 视为无值）
                String textVal = row.getString(actualPath);
                // This comparison is exact and untrimmed, unlike PdsBasedataResolver, so " ByItem"
                // passes through.
                if ("ByItem".equals(textVal)) {
                    return null;
                }
                return textVal;
            }
            case PdsDataTypeConstant.DT_INTEGER:
                return row.getInt(actualPath);
            case PdsDataTypeConstant.DT_LONG:
                // 返回 scale=0 的 BigDecimal，不返回 Long
                try {
                    BigDecimal bd = row.getBigDecimal(actualPath);
                    // DOWN truncates toward zero: 12.9 becomes 12 and -12.9 becomes -12. A null
                    // value becomes 0.
                    return bd != null ? bd.setScale(0, RoundingMode.DOWN) : BigDecimal.ZERO;
                } catch (Exception e) {
                    try {
                        // If getBigDecimal throws, the value is retried through getInt. If that
                        // also fails, the result is 0.
                        return BigDecimal.valueOf(row.getInt(actualPath));
                    } catch (Exception ex) {
                        return BigDecimal.ZERO;
                    }
                }
            case PdsDataTypeConstant.DT_DECIMAL:
                try {
                    BigDecimal bd = row.getBigDecimal(actualPath);
                    return (bd != null) ? bd : BigDecimal.ZERO;
                } catch (NumberFormatException e) {
                    return BigDecimal.ZERO;
                }
            case PdsDataTypeConstant.DT_BOOLEAN:
                try {
                    return row.getBoolean(actualPath);
                } catch (Exception ex) {
                    // Any read failure gives false, so false cannot show whether the field is
                    // missing.
                    return false;
                }
            case PdsDataTypeConstant.DT_BASEDATA:
                // fieldName is the root path and actualPath the resolved display path.
                return readBasedataValue(row, fieldName, actualPath);
            case PdsDataTypeConstant.DT_COMBO:
                // 优先按布尔读取并转为 "1"/"0"
                try {
                    // A value that getBoolean accepts becomes "1" or "0". Whenever getBoolean
                    // throws, the raw string is returned instead.
                    boolean boolVal = row.getBoolean(actualPath);
                    return boolVal ? "1" : "0";
                } catch (Exception ex) {
                    // 非 boolean 存值（如 "A"）—— 透传原始字符串
                    return row.getString(actualPath);
                }
            default:
                return row.get(actualPath);
        }
    }

    /**
     * basedata 分支取值（{@code dataType == "8"} 走此逻辑）。
     *
     * <p><b>通用路径</b>：{@code row.getString(dispField)}，"ByItem" 返回 null。
     *
     * <p><b>兜底路径</b>（通用路径抛异常时）：
     * <ol>
     *   <li>{@code row.get(rootField)} 为 DynamicObject 时，从它取 dispField 去掉 rootField 前缀后的 suffix。</li>
     *   <li>rootField 含 "." 时走 {@link PdsBasedataResolver#readNestedDisplay} 从 parent DO 取 child 显示文本。</li>
     *   <li>否则返回 raw 的 toString（raw 为 null 返回 null）。</li>
     * </ol>
     *
     * @param row        顶层 Entity 一行
     * @param rootField  字段路径
     * @param dispField  实际取值路径
     */
    public static Object readBasedataValue(DynamicObject row, String rootField, String dispField) {
        /* 1. 通用路径 */
        try {
            // Whenever getString succeeds, even with null, the result is final and the fallback is
            // skipped.
            String bdVal = row.getString(dispField);
            return "ByItem".equals(bdVal) ? null : bdVal;
        } catch (Exception ignore) {
            // 通用路径失败 → 转入兜底路径
        }
        /* 2. 兜底路径 */
        try {
            Object raw = row.get(rootField);
            if (raw instanceof DynamicObject) {
                // The +1 covers the dot: root "project" with "project.bidname" gives "bidname".
                // When the display path equals the root, as for indexrule, the result is null.
                if (rootField != null && rootField.length() + 1 <= dispField.length()) {
                    String suffix = dispField.substring(rootField.length() + 1);
                    return ((DynamicObject) raw).getString(suffix);
                }
                return null;
            }
            /* 3. rootField 含 "." → 从 parent DO 取 child 显示文本。 */
            if (raw != null && rootField != null && rootField.contains(".")) {
                String parentNav = PdsBasedataResolver.readNestedDisplay(row, rootField, dispField);
                if (parentNav != null) {
                    return parentNav;
                }
            }
            // Last resort is the raw value's text; a null raw gives null.
            return raw != null ? raw.toString() : null;
        } catch (Exception ignore) {
            return null;
        }
    }
}
