/*
 * Supports dropdown-type grid columns. It switches column editors of data type "9" or "A" to
 * combo, builds option lists either from a fixed_values string or from a basedata query, and maps
 * selected captions back to codes or primary keys. buildDynamicComboItems and lookupFidByCaption
 * resolve filters the same way, through the "combo_filter_<entity>" extension plugin or the
 * default enable = "1". Both go through queryBaseDataCached, so a caption picked from the list is
 * searched in the same candidate set. Query results are cached per thread in ThreadLocals tied to
 * the request trace id; a new trace id replaces the map, and without a request context nothing is
 * cached.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 下拉类型网格列处理工具类。
 */
final class PdsEntryGridComboHelper {

    private PdsEntryGridComboHelper() {
    }

    // ==================== 请求粒度动态下拉查询缓存 ====================
    // 动态下拉(dataType=A)的基础资料查询在一次请求内可能被多处重复调用
    // (构建列选项、保存时名称反查 fid 等)。该缓存按 traceId 维护,
    // traceId 变化时换 epoch 清空,不跨请求复用。
    private static final ThreadLocal<String> DYN_EPOCH = new ThreadLocal<String>();
    /**
     * Maps "entity|filters" keys to query results for the current trace id on this thread.
     */
    private static final ThreadLocal<Map<String, List<DynamicObject>>> DYN_CACHE =
            new ThreadLocal<Map<String, List<DynamicObject>>>();

    /**
     * Returns null when no trace id can be obtained, including when RequestContext.get throws.
     * Callers then query without caching.
     */
    private static Map<String, List<DynamicObject>> dynRequestCache() {
        String traceId = null;
        try {
            RequestContext rc = RequestContext.get();
            if (rc != null) {
                traceId = rc.getTraceId();
            }
        } catch (Exception ignore) {
            traceId = null;
        }
        if (traceId == null) {
            return null; // 无请求上下文(异步线程等) -> 不缓存,走直查
        }
        // A different trace id starts a fresh map. The previous request's entries are dropped the
        // first time this thread serves the next request.
        if (!Objects.equals(traceId, DYN_EPOCH.get())) {
            DYN_EPOCH.set(traceId);
            DYN_CACHE.set(new HashMap<String, List<DynamicObject>>(4));
        }
        Map<String, List<DynamicObject>> cache = DYN_CACHE.get();
        // Guards the case where the epoch already matches but no map is set, so callers always
        // receive a usable map once a trace id exists.
        if (cache == null) {
            cache = new HashMap<String, List<DynamicObject>>(4);
            DYN_CACHE.set(cache);
        }
        return cache;
    }

    /**
     * 带请求粒度缓存的基础资料查询：同一(entity+filters)在单次请求内只查询一次，
     * 查询结果复制为独立快照后缓存。
     */
    private static List<DynamicObject> queryBaseDataCached(String entity,
                                                           QFilter[] filters) {
        Map<String, List<DynamicObject>> cache = dynRequestCache();
        String cacheKey = null;
        if (cache != null) {
            // The key is the entity followed by each filter's text and ';', with "_" for a null
            // filter. Filters that print the same text therefore share one cached entry.
            StringBuilder sb = new StringBuilder(32);
            sb.append(entity).append('|');
            if (filters != null) {
                for (QFilter f : filters) {
                    sb.append(f == null ? "_" : f.toString()).append(';');
                }
            }
            cacheKey = sb.toString();
            List<DynamicObject> hit = cache.get(cacheKey);
            if (hit != null) {
                return hit;
            }
        }
        // Rows are sorted by number ascending. lookupFidByCaption relies on this order to pick
        // among duplicate names.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,name", filters, "number ASC");
        List<DynamicObject> snapshot;
        // Empty results are cached too; an empty list is non-null, so a repeated miss hits the
        // cache instead of querying again.
        if (rows == null || rows.isEmpty()) {
            snapshot = Collections.<DynamicObject>emptyList();
        } else {
            snapshot = new ArrayList<DynamicObject>(rows.size());
            // Only the list is new. Its DynamicObject elements are the same instances the query
            // returned.
            snapshot.addAll(rows);
        }
        if (cache != null && cacheKey != null) {
            cache.put(cacheKey, snapshot);
        }
        return snapshot;
    }

    /**
     * 列定义后处理：对 dataType 为 9/A 的列（含子列）将 editor 替换为 combo 类型。
     */
    static void patchColumnsForCombo(Object columns,
                                      Map<String, PdsSpreadFullConfig.FieldMapping> fieldKeyMappingMap) {
        // Columns are nested lists of maps. Children are patched before the parent column itself,
        // so every level is visited.
        if (!(columns instanceof List)) {
            return;
        }
        for (Object col : (List<?>) columns) {
            if (!(col instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> colMap = (Map<String, Object>) col;

            Object children = colMap.get("children");
            if (children instanceof List) {
                patchColumnsForCombo(children, fieldKeyMappingMap);
            }

            // A missing dataIndex becomes the text "null" and is looked up under that key.
            String dataIndex = String.valueOf(colMap.get("dataIndex"));
            PdsSpreadFullConfig.FieldMapping fm = fieldKeyMappingMap.get(dataIndex);
            if (fm == null || (!"9".equals(fm.getDataType()) && !"A".equals(fm.getDataType()))) {
                continue;
            }
            Object editorObj = colMap.get("editor");
            if (!(editorObj instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> editor = (Map<String, Object>) editorObj;
            // 将 editor 改为 combo 类型
            editor.put("type", "combo");
            // 移除 minlength/maxlength（combo 不需要）
            editor.remove("minlength");
            editor.remove("maxlength");
        }
    }

    /**
     * 构建下拉选项列表。
     */
    static List<ComboItem> buildComboItems(PdsSpreadFullConfig.FieldMapping fm) {
        // 动态下拉（dataType=A）：查询基础资料构建选项
        if ("A".equals(fm.getDataType())) {
            // dataType "A" always takes the query path, even when fixed values are also
            // configured.
            return buildDynamicComboItems(fm);
        }
        // 静态下拉（fixed_values 格式："A:名称1","B:名称2"，冒号后为显示名称）
        String fixedValues = fm.getFixedValues();
        if (fixedValues != null && !fixedValues.trim().isEmpty()) {
            // Split on commas, with the code before the colon dropped. For example, "A:High,B:Low"
            // gives value and caption "High" and "Low", while a part with no colon, or with one at
            // index 0 such as ":X", is kept whole after trimming.
            String[] parts = fixedValues.split(",");
            List<ComboItem> items = new ArrayList<>(parts.length);
            for (String part : parts) {
                ComboItem item = new ComboItem();
                int colonIdx = part.indexOf(':');
                if (colonIdx > 0) {
                    String display = part.substring(colonIdx + 1).trim();
                    item.setValue(display);
                    item.setCaption(new LocaleString(display));
                } else {
                    String trimmed = part.trim();
                    item.setValue(trimmed);
                    item.setCaption(new LocaleString(trimmed));
                }
                items.add(item);
            }
            return items;
        }
        // No fixed values yields null, not an empty list.
        return null;
    }

    /**
     * 构建动态下拉选项列表（基础数据查询）。
     */
    static List<ComboItem> buildDynamicComboItems(PdsSpreadFullConfig.FieldMapping fm) {
        String entity = fm.getBasedataEntity();
        if (entity == null || entity.isEmpty()) {
            return null;
        }

        // 查找扩展过滤插件
        String filterPluginNumber = "combo_filter_" + entity;
        IDynamicComboFilter filter = (IDynamicComboFilter)
                ExtPluginFactory.getInstance().getExtPluginInstance(filterPluginNumber);
        QFilter[] filters;
        if (filter != null) {
            try {
                IDynamicComboFilter.FilterContext context = new IDynamicComboFilter.FilterContext();
                // If the plugin throws, the default filters are used instead. Whatever the plugin
                // returns, including null, is passed to the query as is.
                filters = filter.buildFilters(entity, fm, context);
            } catch (Exception e) {
                // 插件过滤异常，fallback 到默认过滤
                filters = buildDefaultFilters(entity);
            }
        } else {
            // 插件未注册，使用默认过滤条件
            filters = buildDefaultFilters(entity);
        }

        List<DynamicObject> rows = queryBaseDataCached(entity, filters);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        List<ComboItem> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ComboItem item = new ComboItem();
            String name = row.getString("name");
            // Value and caption are both the name, falling back to the id text. The grid therefore
            // stores names, which is why saving needs lookupFidByCaption.
            String displayName = (name != null && !name.isEmpty()) ? name : String.valueOf((Object) row.get("id"));
            item.setValue(displayName);
            item.setCaption(new LocaleString(displayName));
            items.add(item);
        }
        return items;
    }

    /**
     * 构建默认过滤条件。
     */
    private static QFilter[] buildDefaultFilters(String entity) {
        // The default keeps only rows whose enable field equals "1".
        return new QFilter[]{new QFilter("enable", "=", "1")};
    }

    /**
     * 解析下拉编码-名称映射，供外部使用（如 Converter）。
     *
     * @param fm 字段映射
     * @return 字段映射的编码-名称映射；fm 为 null 时返回空映射
     */
    static Map<String, String> parseComboMapping(PdsSpreadFullConfig.FieldMapping fm) {
        if (fm == null) {
            return Collections.emptyMap();
        }
        // 委托给 getComboMapping
        return fm.getComboMapping();
    }

    /**
     * 反向查询：从显示名称获取存储编码。
     *
     * @param displayText 显示名称
     * @param fm          字段映射
     * @return 存储编码，未找到映射时返回原 displayText
     */
    static String reverseComboCode(String displayText, PdsSpreadFullConfig.FieldMapping fm) {
        // Null or empty text, a null mapping or an empty reverse map return the input. For
        // example, with {"High"→"A"}, "High" gives "A" and "Other" gives "Other".
        if (displayText == null || displayText.isEmpty() || fm == null) {
            return displayText;
        }
        Map<String, String> reverse = fm.getComboReverseMapping();
        if (reverse == null || reverse.isEmpty()) {
            return displayText;
        }
        String code = reverse.get(displayText);
        return code != null ? code : displayText;
    }

    /**
     * 名称反查基础资料主键（与 buildDynamicComboItems 同一候选集/插件过滤）。
     * <p>
     * 用于保存时把网格里的“显示名称”回算为主键（fid）。
     * 同名取首条（候选列表已按 number ASC 排序）。
     *
     * @return 命中则返回主键 fid，未命中返回 null
     */
    static Long lookupFidByCaption(String caption, PdsSpreadFullConfig.FieldMapping fm) {
        if (caption == null || caption.isEmpty()) {
            return null;
        }
        String entity = fm.getBasedataEntity();
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        // 与 buildDynamicComboItems 完全一致的插件过滤/默认过滤
        String filterPluginNumber = "combo_filter_" + entity;
        // This filter resolution must stay identical to buildDynamicComboItems, or captions
        // offered in the dropdown might not be found here.
        IDynamicComboFilter filter = (IDynamicComboFilter)
                ExtPluginFactory.getInstance().getExtPluginInstance(filterPluginNumber);
        QFilter[] filters;
        if (filter != null) {
            try {
                IDynamicComboFilter.FilterContext context = new IDynamicComboFilter.FilterContext();
                filters = filter.buildFilters(entity, fm, context);
            } catch (Exception e) {
                filters = buildDefaultFilters(entity);
            }
        } else {
            filters = buildDefaultFilters(entity);
        }
        List<DynamicObject> rows = queryBaseDataCached(entity, filters);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (DynamicObject row : rows) {
            String name = row.getString("name");
            // When getString gives null, a LocaleString name is read through its localized value.
            if (name == null) {
                Object nameObj = row.get("name");
                if (nameObj instanceof LocaleString) {
                    name = ((LocaleString) nameObj).getLocaleValue();
                }
            }
            // The first exact match wins. Because rows are sorted by number, duplicate names
            // resolve to the record with the lowest number.
            if (caption.equals(name)) {
                Object pk = row.get("id");
                // A non-Long id is parsed from its text, for example "123" gives 123L. An
                // unparsable id returns null rather than trying later rows.
                if (pk instanceof Long) {
                    return (Long) pk;
                }
                if (pk != null) {
                    try {
                        return Long.parseLong(String.valueOf(pk));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
