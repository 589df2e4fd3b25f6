package kd.scm.pds.common.dataresolve;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * PDS 查询/导出场景统一显示值转换工具。
 *
 * <p>封装三类转换：
 * <ul>
 *   <li><b>日期</b> — {@link java.util.Date} 或 {@link Date#toString()} 形式的字符串 → "yyyy-MM-dd"</li>
 *   <li><b>枚举</b> — combo value → 下拉 caption</li>
 *   <li><b>布尔</b> — boolean/String → "是"/"否"</li>
 * </ul>
 *
 * <p>用 {@link ThreadLocal} 缓存 {@link SimpleDateFormat} 避免每次新建。</p>
 */
public final class PdsDisplayValueConverter {

    private PdsDisplayValueConverter() {
        // 工具类，禁止实例化
    }

    /** 标准日期格式 */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** 短于此长度的字符串不按日期解析 */
    private static final int DATE_STRING_MIN_LEN = 24;

    /** {@link Date#toString()} 的输出格式 */
    private static final String DATE_TO_STRING_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Output uses the
     * JVM default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> OUT_FMT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_FORMAT));

    private static final ThreadLocal<SimpleDateFormat> IN_FMT =
            ThreadLocal.withInitial(() -> {
                // Locale.ENGLISH lets day and month abbreviations from Date.toString parse under
                // any default locale.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_TO_STRING_FORMAT, Locale.ENGLISH);
                // In lenient mode, out-of-range fields roll over into the next unit instead of
                // failing the parse.
                sdf.setLenient(true);
                return sdf;
            });

    /**
     * 将日期字段格式化为 {@value #DATE_FORMAT}。
     *
     * <p>输入支持：
     * <ul>
     *   <li>{@link java.util.Date} — 直接格式化</li>
     *   <li>String 且长度 ≥ {@value #DATE_STRING_MIN_LEN} — 按 {@link Date#toString()} 格式解析</li>
     *   <li>其它 → 返回 null</li>
     * </ul>
     *
     * @return 格式化后的日期串；不能识别时返 null
     */
    public static String formatDate(Object value) {
        if (value instanceof Date) {
            return OUT_FMT.get().format((Date) value);
        }
        if (value instanceof String) {
            String s = (String) value;
            // The length check runs on the untrimmed string and parsing on the trimmed one.
            // Date.toString output with a three-letter zone is 28 characters, and anything under
            // 24 returns null unparsed.
            if (s.length() >= DATE_STRING_MIN_LEN) {
                try {
                    Date d = IN_FMT.get().parse(s.trim());
                    return OUT_FMT.get().format(d);
                } catch (ParseException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    // ─── 布尔统一显示 ─────────────────────────────────────────

    /**
     * 布尔显示值：是/否。多语言通过 {@link ResManager#loadKDString} key 映射。
     */
    public static final String BOOL_TRUE_DISPLAY = ResManager.loadKDString(
            "是", "PdsDisplayValueConverter_0",
            "scm-pds-common", new Object[0]);

    /**
     * Both display strings are loaded once, at class initialization, so they keep the language in
     * effect at that moment.
     */
    public static final String BOOL_FALSE_DISPLAY = ResManager.loadKDString(
            "否", "PdsDisplayValueConverter_1",
            "scm-pds-common", new Object[0]);

    /** 布尔枚举的选项列表 */
    public static final List<String> BOOLEAN_COMBO_ITEMS = Collections.unmodifiableList(
            Arrays.asList(BOOL_TRUE_DISPLAY, BOOL_FALSE_DISPLAY));

    private static boolean isTrueString(String s) {
        // "1" must match exactly, while the words ignore case, so "Yes" is true and "01" matches
        // nothing.
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    private static boolean isFalseString(String s) {
        return "false".equalsIgnoreCase(s) || "0".equals(s) || "n".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s);
    }

    private static String boolDisplay(boolean b) {
        return b ? ResManager.loadKDString("是", "PdsDisplayValueConverter_0", "scm-pds-common", new Object[0])
                : ResManager.loadKDString("否", "PdsDisplayValueConverter_1", "scm-pds-common", new Object[0]);
    }

    /**
     * 将布尔型字段值转换为 "是"/"否" 显示文本（未匹配即原样返回，null/空返回空串）。
     * <p>非 Boolean 值按 toString 后的 true/1/y/yes、false/0/n/no 识别。
     */
    public static String toBooleanDisplay(Object value) {
        if (value == null) return "";
        if (value instanceof Boolean) {
            return boolDisplay((Boolean) value);
        }
        // An unmatched value is returned trimmed, so " maybe " becomes "maybe".
        String s = value.toString().trim();
        if (s.isEmpty()) return "";
        if (isTrueString(s)) return boolDisplay(true);
        if (isFalseString(s)) return boolDisplay(false);
        return s;
    }

    /**
     * 严格识别：仅支持 {@link Boolean}、数值 1/0 与明确字符串 true/1/y/yes / false/0/n/no。
     * 命中返回对应显示文本，未命中（其它数值/空字符串/非布尔字符串等）返回 null，由调用方兜底。
     */
    public static String resolveBooleanDisplayStrict(Object value) {
        if (value instanceof Boolean) {
            return boolDisplay((Boolean) value);
        }
        // 数值仅识别 1/0，其它取值返回 null
        if (value instanceof Number) {
            // longValue truncates, so 1.5 becomes 1 (true) and 0.9 becomes 0 (false). 2 or -1
            // return null.
            long n = ((Number) value).longValue();
            if (n == 1L) return boolDisplay(true);
            if (n == 0L) return boolDisplay(false);
            return null;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Unlike toBooleanDisplay, an empty string gives null, leaving the fallback to the
            // caller.
            if (s.isEmpty()) return null;
            if (isTrueString(s)) return boolDisplay(true);
            if (isFalseString(s)) return boolDisplay(false);
        }
        return null;
    }

    /**
     * 将枚举字段值转换为显示文本。
     *
     * @param value  字段原始值
     * @param items  枚举 caption 列表（与 values 一一对应，为空时直接返回原值）
     * @param values 枚举内部值列表（与 items 一一对应，为空时按 caption 直接比对原值）
     */
    public static String toComboDisplay(Object value, List<String> items, List<String> values) {
        if (value == null) return "";
        String val = value.toString().trim();
        // With no captions, the trimmed value is returned even if values is non-empty.
        if (val.isEmpty() || items == null || items.isEmpty()) return val;

        // values 非空时优先按 value 匹配；找不到 value 则回退按 caption 匹配
        if (values != null && !values.isEmpty()) {
            for (int i = 0; i < values.size(); i++) {
                if (val.equals(values.get(i))) {
                    // If values is longer than items, a match past the end of items returns the
                    // raw value. For example, a match at index 3 with 3 items returns the value
                    // itself.
                    return i < items.size() ? items.get(i) : val;
                }
            }
        }
        // 兜底：按 caption 自身比对
        for (String item : items) {
            if (val.equals(item)) return item;
        }
        return val;
    }

    /**
     * 将枚举字段值转换为显示文本（基于 value→caption 字典）。
     *
     * <p>映射不命中或字典为空时直接透传原始存值；value 为 null 返回空串。</p>
     *
     * @param value          字段原始存值（如 "A"）
     * @param valueToCaption 字典（value → caption）；可为 null/空
     */
    public static String toComboDisplay(Object value, Map<String, String> valueToCaption) {
        if (value == null) return "";
        // An unmapped value comes back untrimmed, unlike the list-based overload.
        if (valueToCaption == null || valueToCaption.isEmpty()) return value.toString();
        String key = String.valueOf(value);
        String caption = valueToCaption.get(key);
        return caption == null ? key : caption;
    }
}
