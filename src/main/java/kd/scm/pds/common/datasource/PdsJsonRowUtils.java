/*
 * Turns JSON text stored on DynamicObject fields, or passed in directly, into lists of row maps or
 * a parameter map. It also reads typed values out of those maps, returning defaults instead of
 * throwing. Parsing of a field can be cached per thread: openCache installs an identity-keyed map,
 * parseJsonRows(DynamicObject, String) fills and reads it, and closeCache removes it. Without an
 * open cache every call parses again.
 */
package kd.scm.pds.common.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON 大字段解析工具：把 "JSON 字符串" 解析为 List&lt;Map&lt;String,Object&gt;&gt;，并提供行内 Map 的取值方法。
 */
public final class PdsJsonRowUtils {

    /**
     * 同一 openCache~closeCache 范围内按 (行, jsonField) 缓存解析结果；行按对象标识区分。
     * 未开启缓存时直接解析，不缓存。
     */
    private static final ThreadLocal<Map<DynamicObject, Map<String, List<Map<String, Object>>>>> JSON_CACHE
            = new ThreadLocal<Map<DynamicObject, Map<String, List<Map<String, Object>>>>>();

    private PdsJsonRowUtils() {
    }

    /**
     * 开启当前线程的 JSON 解析缓存（调用方应在 finally 中 closeCache）。幂等：已开则复用。
     */
    public static void openCache() {
        if (JSON_CACHE.get() == null) {
            // IdentityHashMap keys rows by object identity, so two row objects that compare equal
            // still get separate cache entries.
            JSON_CACHE.set(new IdentityHashMap<DynamicObject, Map<String, List<Map<String, Object>>>>(16));
        }
    }

    /**
     * 关闭并清理当前线程的 JSON 缓存。幂等。
     */
    public static void closeCache() {
        // Removing the ThreadLocal matters on pooled threads: without it the map keeps every
        // cached row reachable, and a later task on the same thread would read stale parses.
        JSON_CACHE.remove();
    }

    /**
     * 解析 DynamicObject 上指定文本字段的 JSON 为行列表。缓存开启时按 (行, 字段) 复用；
     * entry 为空、jsonField 为空白或非 JSON 时返回空列表。
     */
    public static List<Map<String, Object>> parseJsonRows(DynamicObject entry, String jsonField) {
        if (entry == null || StringUtils.isBlank(jsonField)) {
            return Collections.<Map<String, Object>>emptyList();
        }
        Map<DynamicObject, Map<String, List<Map<String, Object>>>> cache = JSON_CACHE.get();
        if (cache != null) {
            Map<String, List<Map<String, Object>>> perEntry = cache.get(entry);
            if (perEntry != null) {
                List<Map<String, Object>> hit = perEntry.get(jsonField);
                if (hit != null) {
                    return hit;
                }
            }
            // Every outcome is cached, including an empty list, and later hits return that same
            // list instance; a field value changed after the first parse is not read again until
            // closeCache.
            List<Map<String, Object>> parsed = parseJsonRows(entry.getString(jsonField));
            if (perEntry == null) {
                perEntry = new HashMap<String, List<Map<String, Object>>>(4);
                cache.put(entry, perEntry);
            }
            perEntry.put(jsonField, parsed);
            return parsed;
        }
        return parseJsonRows(entry.getString(jsonField));
    }

    /**
     * JSON 字符串解析为行列表（SerializationUtils）。空白/非 JSON 数组返回空列表不抛。
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> parseJsonRows(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.<Map<String, Object>>emptyList();
        }
        String t = json.trim();
        // Anything shorter than two characters after trimming cannot hold a JSON array, so it is
        // rejected before the parser is called.
        if (t.length() < 2) {
            return Collections.<Map<String, Object>>emptyList();
        }
        try {
            // A parse error and a non-list top level, such as a JSON object, both end in an empty
            // immutable list.
            Object o = SerializationUtils.fromJsonString(json, List.class);
            if (!(o instanceof List)) {
                return Collections.<Map<String, Object>>emptyList();
            }
            List<Map<String, Object>> rows = (List<Map<String, Object>>) o;
            return rows == null ? Collections.<Map<String, Object>>emptyList() : rows;
        } catch (RuntimeException e) {
            return Collections.<Map<String, Object>>emptyList();
        }
    }

    /* 行内 Map 取值/转换（null 安全兜底） */

    public static String mapStr(Map<String, Object> row, String key) {
        if (row == null) {
            return "";
        }
        Object v = row.get(key);
        return v == null ? "" : v.toString();
    }

    /**
     * 行内布尔：1/true/yes/y（忽略大小写）视为真，其它（含缺省）为假
     */
    public static boolean mapBool(Map<String, Object> row, String key) {
        if (row == null) {
            return false;
        }
        Object v = row.get(key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Numbers go through intValue, so 1.7 counts as true while 2 and 0 count as false;
            // strings use the word list instead, so "2" is false.
            return ((Number) v).intValue() == 1;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)
                || "y".equalsIgnoreCase(s);
    }

    /**
     * 行内整型，缺省/非法返回 0
     */
    public static int mapInt(Map<String, Object> row, String key) {
        if (row == null) {
            return 0;
        }
        Object v = row.get(key);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            // Numbers are truncated, so 12.9 gives 12, but a string such as "12.9" fails
            // Integer.parseInt and gives 0.
            return ((Number) v).intValue();
        }
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * 行内多语言字段取值：值为 {lang:value} Map 时优先取当前会话语言键的值，
     * 否则取首个非空值，再否则空串；非 Map 值直接转字符串。
     */
    @SuppressWarnings("unchecked")
    public static String mapLocaleStr(Map<String, Object> row, String key) {
        if (row == null) {
            return "";
        }
        Object v = row.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            try {
                // Any runtime failure while reading the session language falls through to the
                // first-non-empty loop below.
                String lang = RequestContext.get().getLang().toString();
                if (!lang.isEmpty()) {
                    String s = nonEmptyStr(m.get(lang));
                    if (s != null) {
                        return s;
                    }
                }
            } catch (RuntimeException ignored) {
                // 取不到会话语言时改取首个非空值
            }
            // The fallback follows the map's own iteration order, so for a HashMap the chosen
            // language is not predictable.
            for (Object val : m.values()) {
                String s = nonEmptyStr(val);
                if (s != null) {
                    return s;
                }
            }
            return "";
        }
        return v.toString();
    }

    /**
     * 单值非空判定：null 或空串 -> null
     */
    public static String nonEmptyStr(Object val) {
        if (val == null) {
            return null;
        }
        String s = String.valueOf(val);
        return s.isEmpty() ? null : s;
    }

    /**
     * 行是否可见：缺省视为可见（仅显式 false 隐藏）
     */
    public static boolean isRowVisible(Map<String, Object> row) {
        if (row == null) {
            // A null row counts as hidden, but a row without the key counts as visible. Only
            // Boolean false or the text false (any case, spaces trimmed) hides a row, so "0" stays
            // visible.
            return false;
        }
        Object v = row.get("visible");
        if (v == null) {
            return true;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return !"false".equalsIgnoreCase(String.valueOf(v).trim());
    }

    /**
     * 解析参数 JSON 为 Map。空白/非 JSON 对象返回空 Map 不抛。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseParamJson(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.<String, Object>emptyMap();
        }
        String t = json.trim();
        if (t.length() < 2) {
            return Collections.<String, Object>emptyMap();
        }
        try {
            Object o = SerializationUtils.fromJsonString(json, Map.class);
            // A JSON array or a parse failure both give the immutable empty map, so callers must
            // not write into the result.
            return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
        } catch (RuntimeException e) {
            return Collections.<String, Object>emptyMap();
        }
    }

    /**
     * 安全取 DynamicObject 属性（取不到返回 null 不抛）。
     */
    public static Object safeGet(DynamicObject obj, String prop) {
        if (obj == null || StringUtils.isBlank(prop)) {
            return null;
        }
        try {
            return obj.get(prop);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
