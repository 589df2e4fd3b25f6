package kd.scm.pds.common.dataresolve;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料展示属性差异化注册表。
 *
 * <p>部分基础资料字段不取默认的 {@code name}，而应取其它子属性：
 * <ul>
 *   <li>{@code package} → {@code packagename}</li>
 *   <li>{@code purlist} / {@code purlistname} → {@code materialnane}</li>
 *   <li>{@code index} → {@code index}</li>
 *   <li>{@code project} → {@code bidname}</li>
 *   <li>{@code indexrule} → {@code null}（不追加展示属性）</li>
 * </ul>
 *
 * <p><b>线程安全</b>：Map 通过 {@link Collections#unmodifiableMap} 包装，多线程只读访问安全。
 */
public final class PdsDisplayPropRegistry {

    /** 默认展示属性名 —— 当字段不在覆盖表时使用 {@code name}。 */
    public static final String DEFAULT_DISPLAY_PROP = "name";

    /**
     * 字段 key → 展示属性名的差异化映射。<br>
     * <b>{@code null} 值语义</b>：不追加展示属性，直接取字段路径本身。
     */
    private static final Map<String, String> OVERRIDES;

    static {
        // A HashMap is needed because it accepts null values, which the indexrule entry relies on.
        Map<String, String> m = new HashMap<String, String>(8);

        m.put("package", "packagename");
        m.put("purlist", "materialnane");
        m.put("purlistname", "materialnane");
        m.put("index", "index");
        m.put("project", "bidname");
        // An explicit null keeps the path unchanged in resolveDisplayPath. An absent key appends
        // ".name" instead.
        m.put("indexrule", null);            // 不追加展示属性

        OVERRIDES = Collections.unmodifiableMap(m);
    }

    private PdsDisplayPropRegistry() {
        /* 工具类，禁止实例化。 */
    }

    /** 直接拿到不可修改的覆盖表引用。 */
    public static Map<String, String> getOverrides() {
        return OVERRIDES;
    }

    /** 判定 rootField 是否在差异化覆盖表中（包括 null 值条目）。 */
    public static boolean contains(String rootField) {
        // A null root is rejected here. getDisplayProp passes null straight to HashMap.get, which
        // returns null.
        return rootField != null && OVERRIDES.containsKey(rootField);
    }

    /**
     * 取 rootField 的覆盖值。<p>返回值语义：</p>
     * <ul>
     *   <li>非 null：覆盖为该展示属性名（如 packagename / materialnane）</li>
     *   <li>null：rootField 不在覆盖表 OR 映射值显式为 null（如 indexrule）</li>
     * </ul>
     * <p>caller 区分 "key 缺失" vs "显式 null" 时通过 {@link #contains(String)} 判定。</p>
     */
    public static String getDisplayProp(String rootField) {
        return OVERRIDES.get(rootField);
    }

    /**
     * 决定字段实际取值路径，由 {@link PdsFieldValueReader} 调用。
     *
     * <p><b>分支</b>：</p>
     * <ul>
     *   <li><b>fieldPath 为 null 或 dataType != 8</b> → 直接返回 fieldPath</li>
     *   <li><b>dataType == 8 且 displayProp 非空白</b> → {@code fieldPath + "." + displayProp}</li>
     *   <li><b>dataType == 8 且 displayProp 空白</b> → 取 fieldPath 末段 key 查覆盖表：
     *       命中且映射为 null 返回 fieldPath；命中返回 {@code fieldPath + "." + 映射值}；
     *       未命中返回 {@code fieldPath + ".name"}</li>
     * </ul>
     *
     * @param fieldPath   字段路径
     * @param dataType    数据类型码
     * @param displayProp 基础资料展示属性，可为空
     * @return 实际取值字段路径
     */
    public static String resolveDisplayPath(String fieldPath, String dataType, String displayProp) {
        if (fieldPath == null) {
            return fieldPath;
        }
        // 非基础资料类型直接透传
        if (!PdsDataTypeConstant.DT_BASEDATA.equals(dataType)) {
            return fieldPath;
        }
        // 显式指定展示属性时直接拼接
        if (StringUtils.isNotBlank(displayProp)) {
            // A blank displayProp falls through to the table. A non-blank one is appended as
            // given, without trimming.
            return fieldPath + "." + displayProp;
        }
        // 取末段 key 查表；未命中默认 "name"
        int lastDot = fieldPath.lastIndexOf('.');
        // Only the last segment is looked up: "bidpackage.project" gives key "project" and returns
        // "bidpackage.project.bidname". A path without a dot is used whole as the key.
        String entityKey = lastDot >= 0 ? fieldPath.substring(lastDot + 1) : fieldPath;
        if (OVERRIDES.containsKey(entityKey)) {
            String mapped = OVERRIDES.get(entityKey);
            return mapped == null ? fieldPath : fieldPath + "." + mapped;
        }
        // For example, "supplier" resolves to "supplier.name".
        return fieldPath + "." + DEFAULT_DISPLAY_PROP;
    }
}
