/*
 * Turns configured field mappings into row maps keyed by alias. queryData builds a de-duplicated
 * select list from mapping paths and display properties, loads matching rows with
 * BusinessDataServiceHelper, and maps them. mapDynamicObjects maps rows that were already loaded,
 * optionally stripping an entry prefix from each path. Both routes go through mapSingleRow, which
 * reads each value through PdsBasedataResolver or PdsFieldValueReader. For data type "8" it also
 * adds an alias_id entry carrying the reference primary key as a string.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.dataresolve.PdsBasedataResolver;
import kd.scm.pds.common.dataresolve.PdsDisplayPropRegistry;
import kd.scm.pds.common.dataresolve.PdsFieldValueReader;

/**
 * 表格数据统一加载器
 *
 * <p>按字段映射配置查询实体数据，并将行数据映射为 Map 列表。</p>
 */
public class PdsSpreadMatrixDataLoader {

    private PdsSpreadMatrixDataLoader() {}

    // ==================== 映射方法 ====================

    /**
     * 将原始 DynamicObject 数据列表按字段映射配置转换为 Map 列表
     *
     * <p>复用 {@link #mapSingleRow} 中的核心字段值读取逻辑。</p>
     *
     * @param mappings       字段映射配置列表
     * @param rawData        原始数据 DynamicObject 列表
     * @param entryEntityKey 分录标识（可为空），传入时自动剥离分录前缀做属性访问
     * @return 映射后的 Map 列表
     */
    public static List<Map<String, Object>> mapDynamicObjects(
            List<PdsSpreadFullConfig.FieldMapping> mappings,
            List<DynamicObject> rawData,
            String entryEntityKey) {
        // Null mappings, or null or empty data, give a new mutable empty list.
        if (mappings == null || rawData == null || rawData.isEmpty()) {
            return new ArrayList<>();
        }

        // The prefix includes the trailing dot, so "pqp_quoteentry" becomes "pqp_quoteentry.". A
        // blank entry key gives null, and then paths are used unchanged.
        String prefix = PdsSpreadHelper.isNotBlank(entryEntityKey) ? entryEntityKey + "." : null;
        List<Map<String, Object>> result = new ArrayList<>(rawData.size());
        for (DynamicObject row : rawData) {
            result.add(mapSingleRow(row, mappings, prefix));
        }
        return result;
    }

    /**
     * 剥离实体标识前缀（分录展开场景）
     * <p>例：stripEntryPrefix("pqp_quoteentry.frowno", "pqp_quoteentry.") → "frowno"</p>
     * <p>无前缀或不匹配时返回 path 本身。</p>
     */
    private static String stripEntryPrefix(String path, String prefix) {
        // Only a leading match is removed, so paths that belong to another entity or entry are
        // read as configured.
        if (prefix != null && path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        return path;
    }

    // ==================== OQL查询 ====================

    /**
     * 批量查询实体数据，返回 Map 列表格式
     * <p>委托给 {@link #queryData(String, List, QFilter[], String)}，不带排序。</p>
     *
     * @param entityKey       实体标识
     * @param mappings        字段映射列表
     * @param externalFilters 外部附加过滤条件（可为 null）
     * @return Map 列表，每项的 key 为字段别名，value 为读取到的值
     */
    public static List<Map<String, Object>> queryData(
            String entityKey,
            List<PdsSpreadFullConfig.FieldMapping> mappings,
            QFilter[] externalFilters) {
        // Passes a null orderBy, which the core overload treats as no sorting.
        return queryData(entityKey, mappings, externalFilters, null);
    }

    /**
     * 批量查询实体数据（带排序），返回 Map 列表格式（核心实现）
     *
     * <p>调用方职责：</p>
     * <ul>
     *     <li>先过滤好 mappings</li>
     *     <li>按需准备 externalFilters</li>
     *     <li>orderBy 非空时按其排序，为空时不排序</li>
     * </ul>
     *
     * @param entityKey       实体标识
     * @param mappings        已过滤的字段映射列表
     * @param externalFilters 外部附加过滤条件（可为 null）
     * @param orderBy         排序字段（为空时不排序）
     * @return Map 列表，每项的 key 为字段别名，value 为读取到的值
     */
    public static List<Map<String, Object>> queryData(
            String entityKey,
            List<PdsSpreadFullConfig.FieldMapping> mappings,
            QFilter[] externalFilters,
            String orderBy) {
        // A missing entity key or an empty mapping list returns an empty mutable list without
        // querying.
        if (entityKey == null || entityKey.isEmpty() || mappings == null || mappings.isEmpty()) {
            return new ArrayList<>();
        }

        // 拼接查询字段
        String selectFields = buildSelectFields(mappings);

        // 构建过滤条件
        QFilter[] filters = (externalFilters != null) ? externalFilters : new QFilter[0];

        // 调用 OQL 执行查询（带或不带排序）
        DynamicObject[] rows;
        try {
            // A blank orderBy uses the load overload without ordering.
            if (PdsSpreadHelper.isNotBlank(orderBy)) {
                rows = BusinessDataServiceHelper.load(
                    entityKey,
                    selectFields,
                    filters,
                    orderBy
                );
            } else {
                rows = BusinessDataServiceHelper.load(
                    entityKey,
                    selectFields,
                    filters
                );
            }
        } catch (Exception e) {
            // Any load failure is rethrown unchecked, with the entity and the full select list in
            // the message and the original exception as cause.
            throw new IllegalStateException(String.format(
                "OQL query failed: entity=%s, selectFields=[%s]", entityKey, selectFields), e);
        }

        if (rows == null || rows.length == 0) {
            return new ArrayList<>();
        }

        // Query results are mapped with no prefix stripping, so each mapping path is read from the
        // loaded object exactly as configured.
        return mapRows(rows, mappings);
    }

    // ==================== 内部方法 ====================

    /**
     * 拼接OQL查询字段列表
     *
     * <p>通过 {@link PdsDisplayPropRegistry#resolveDisplayPath} 统一处理显示属性的路径拼接。</p>
     */
    private static String buildSelectFields(List<PdsSpreadFullConfig.FieldMapping> mappings) {
        // 用 LinkedHashSet 按路径去重（同路径只保留一次），保持原有顺序
        Set<String> paths = new LinkedHashSet<>();
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            String path = fm.getFieldName();
            // Mappings with a blank field name add nothing to the select list.
            if (!PdsSpreadHelper.isNotBlank(path)) {
                continue;
            }
            // Because the resolved path depends on data type and display property, the same field
            // can appear more than once with different display paths. Only identical resolved
            // paths are merged.
            String resolved = PdsDisplayPropRegistry.resolveDisplayPath(
                path, fm.getDataType(), fm.getDisplayProp());
            // 路径最后两段同名时剥掉最后一段，
            // 例如 pqt_manageorg.gregion.gregion → pqt_manageorg.gregion。
            resolved = fixOqlNameFieldCollision(resolved);
            paths.add(resolved);
        }
        return String.join(",", paths);
    }

    /** 修复 OQL 同名字段重复：a.b.b（最后两段同名）→ 剥掉最后一段。 */
    private static String fixOqlNameFieldCollision(String path) {
        // Null input, a path without a dot, and a path that starts with its only dot are returned
        // unchanged.
        if (path == null) return path;
        int lastDot = path.lastIndexOf('.');
        if (lastDot <= 0) return path;
        String lastSegment = path.substring(lastDot + 1);
        String beforeLast = path.substring(0, lastDot);
        int secondLastDot = beforeLast.lastIndexOf('.');
        String secondLastSegment = secondLastDot >= 0 ? beforeLast.substring(secondLastDot + 1) : beforeLast;
        // Example: "a.b.b" splits into last "b" and rest "a.b", whose last segment is "b", so
        // "a.b" is returned. "b.b" gives "b". "a.b.c" is unchanged.
        if (lastSegment.equals(secondLastSegment)) {
            return beforeLast;
        }
        return path;
    }

    /**
     * 将 DynamicObject 数组映射为 Map 列表
     */
    private static List<Map<String, Object>> mapRows(
            DynamicObject[] rows,
            List<PdsSpreadFullConfig.FieldMapping> mappings) {
        List<Map<String, Object>> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Each row is mapped independently and in load order, so the list index matches the
            // row order returned by the query.
            result.add(mapSingleRow(row, mappings, null));
        }
        return result;
    }

    /**
     * 将单行 DynamicObject 映射为 {@link Map}（key=别名，value=实际值）
     *
     * <p>使用 {@link PdsSpreadFullConfig.FieldMapping#resolveAlias()} 决定别名，
     * 使用 {@link PdsFieldValueReader} 处理字段读取（含显示属性支持）。
     * stripPrefix 非空时自动剥离分录前缀。</p>
     *
     * @param stripPrefix 分录前缀（可为 null），非 null 时自动剥离分录前缀做属性访问
     */
    private static Map<String, Object> mapSingleRow(
            DynamicObject row,
            List<PdsSpreadFullConfig.FieldMapping> mappings,
            String stripPrefix) {
        // Mappings that resolve to the same alias write the same key, so the later mapping's value
        // replaces the earlier one.
        Map<String, Object> map = new HashMap<>(mappings.size());
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            String path = fm.getFieldName();
            String alias = fm.resolveAlias();
            // A mapping with a null path or null alias adds no key at all, not even a null value.
            if (path == null || alias == null) {
                continue;
            }
            String accessPath = (stripPrefix != null) ? stripEntryPrefix(path, stripPrefix) : path;
            Object value;
            // For basedata fields tied to an entity, the resolved reference object itself becomes
            // the value. If none is found, the value is read as type "8" without a display
            // property.
            if (fm.isBasedataWithEntity()) {
                // 委托 PdsBasedataResolver 解析基础资料对象，取不到时按基础资料类型读取值
                DynamicObject bdObj = PdsBasedataResolver.readBasedataObject(row, accessPath);
                if (bdObj != null) {
                    value = bdObj;
                } else {
                    value = PdsFieldValueReader.readValue(row, accessPath, "8", null);
                }
            } else {
                value = PdsFieldValueReader.readValue(row, accessPath, fm.getDataType(), fm.getDisplayProp());
            }
            map.put(alias, value);
            // 基础资料字段：追加主键 _id 属性，供真值<->显示双轨分离使用
            if ("8".equals(fm.getDataType())) {
                extractBasedataPkValue(map, alias, value, row, accessPath);
            }
        }
        return map;
    }

    /**
     * 提取基础资料字段的主键值，追加为 alias_id 属性
     *
     * <p>提取成功后将主键字符串放入 alias_id 键下，
     * 供真值<->显示双轨分离使用。</p>
     */
    private static void extractBasedataPkValue(
            Map<String, Object> map, String alias, Object value,
            DynamicObject row, String accessPath) {
        DynamicObject refObj = resolveBasedataRef(value, row, accessPath);
        if (refObj != null) {
            Object pkVal = refObj.getPkValue();
            // A missing reference or a null primary key adds no alias_id entry.
            if (pkVal != null) {
                map.put(alias + "_id",
                    String.valueOf(pkVal));
            }
        }
    }

    /**
     * 从value或行直接属性中解析引用类型的 DynamicObject
     *
     * <p>先检查value是否为DynamicObject，
     * 若不是则用accessPath从row直接取。</p>
     */
    private static DynamicObject resolveBasedataRef(
            Object value, DynamicObject row, String accessPath) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        // Used when the stored value is not a reference object, for example display text; the
        // reference is then read from the row by the same access path.
        Object rawRef = row.get(accessPath);
        return rawRef instanceof DynamicObject ? (DynamicObject) rawRef : null;
    }
}
