package kd.scm.pds.common.dataresolve;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 枚举（ComboProp / 数据类型 9）字段 caption 字典构建器。
 *
 * <p>把枚举字段的原始存值（如 "A"）译成 caption 所需的 {@code value → caption} 字典，
 * 按字段批量构建，取值时纯查 Map。
 *
 * <p><b>线程安全</b>：本类无状态；LinkedHashSet 用于 root 字段去重。
 */
public final class PdsComboCaptionResolver {

    /**
     * Holds only static helpers. Results are either fresh maps or the shared immutable empty map.
     */
    private PdsComboCaptionResolver() {
        /* 工具类，禁止实例化。 */
    }

    /**
     * 批量构建多字段 caption 字典：input 字段集合（可带 dot path），输出 {@code rootField → (value → caption)}。
     * 同一个 rootField 命中多个 dot path 时只构建一次。
     *
     * @param entityType   主实体类型
     * @param sourceFields 字段集合（可带 dot path，取第一个 "." 之前的部分为 rootField）
     * @return 不为 null 的字典容器（可能为 {@link Collections#emptyMap()}）；空字典的字段不入 Map
     */
    public static Map<String, Map<String, String>> buildCaptions(MainEntityType entityType, Iterable<String> sourceFields) {
        if (entityType == null || sourceFields == null) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> out = new HashMap<String, Map<String, String>>(4);
        Set<String> seen = new LinkedHashSet<String>();
        for (String f : sourceFields) {
            if (StringUtils.isBlank(f)) {
                continue;
            }
            // The root is the part before the first dot, so "status.x.y" gives "status". Other
            // resolvers split at the last dot instead.
            int dot = f.indexOf('.');
            String rootField = dot > 0 ? f.substring(0, dot) : f;
            // Only the first path with a given root builds a dictionary. Later paths with that
            // root are skipped even if the first build came out empty.
            if (!seen.add(rootField)) {
                continue;
            }
            Map<String, String> dict = buildSingleDict(entityType, rootField);
            // Roots without usable items are left out. A missing key means "no captions", not a
            // failure.
            if (!dict.isEmpty()) {
                out.put(rootField, dict);
            }
        }
        // When nothing was built, the result is the immutable empty map, so callers must not write
        // into it.
        return out.isEmpty() ? Collections.emptyMap() : out;
    }

    /**
     * 构建单字段枚举 caption 字典（{@code value → caption}）。
     *
     * <p>非枚举字段、无枚举项或异常时返回空 Map；value 或 caption 为空的项跳过。
     */
    public static Map<String, String> buildSingleDict(MainEntityType entityType, String fieldName) {
        if (entityType == null || StringUtils.isBlank(fieldName)) {
            return Collections.emptyMap();
        }
        try {
            IDataEntityProperty prop = entityType.findProperty(fieldName);
            if (!(prop instanceof ComboProp)) {
                return Collections.emptyMap();
            }
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            if (items == null || items.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, String> dict = new HashMap<String, String>(items.size());
            for (ValueMapItem item : items) {
                if (item == null) {
                    continue;
                }
                String value = item.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                Object name = item.getName();
                if (name == null) {
                    continue;
                }
                // The caption is the item name's toString. If two items share a value, the later
                // one overwrites the earlier.
                String caption = name.toString();
                if (caption.isEmpty()) {
                    continue;
                }
                dict.put(value, caption);
            }
            return dict.isEmpty() ? Collections.emptyMap() : dict;
        } catch (RuntimeException ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * 用字典把原始 value 译成 caption；value 为 null 返回 null；
     * 字典为空 / 找不到对应项 → 返回原始 toString 值。
     */
    public static String lookupCaption(Object value, Map<String, String> capDict) {
        if (value == null) {
            return null;
        }
        // Lookup uses toString, so an Integer 1 matches the key "1".
        String code = value.toString();
        if (capDict == null || capDict.isEmpty()) {
            return code;
        }
        String caption = capDict.get(code);
        return caption == null ? code : caption;
    }
}
