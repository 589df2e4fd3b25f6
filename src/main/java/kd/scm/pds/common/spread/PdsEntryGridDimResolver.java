/*
 * Turns the configured column-group and column-detail dimensions into ordered ID-to-label maps and
 * publishes them to the plugin context. process resolves the group dimension first and the detail
 * dimension second. Each resolver reads the given source rows when there are any, and otherwise
 * reads the rows of a query built from the full config and the filters. cachedQueryDataList is
 * shared between the two query paths, so the group step's query can be reused by the detail step.
 * The list is then handed to the context with the two maps. Every map keeps the first label seen
 * for each code, in the order codes first appear.
 */
package kd.scm.pds.common.spread;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

/**
 * 维度值 Label 解析器。
 * <p>负责将 colGroup / colDetail 的 sourceValue（ID）解析为业务 Label：
 * <ul>
 *   <li>从 SourceObjs 或查询结果中提取 colGroup 去重值及对应 Label</li>
 *   <li>colDetail 同理解析</li>
 *   <li>按配置的显示属性（displayProp）获取显示值</li>
 * </ul></p>
 */
public class PdsEntryGridDimResolver implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 查询结果缓存（跨方法共享，避免重复查询数据库）。
     */
    private List<Map<String, Object>> cachedQueryDataList;

    @Override
    public void process(ExtPluginContext context) {
        // Without a full config nothing can be resolved, so the run is marked failed and the
        // context gets no dimension maps.
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        if (fullConfig == null) {
            context.setSucced(false);
            return;
        }

        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(context);
        QFilter[] qfilters = PdsSpreadHelper.getQfilters(context);
        // Clears any query cached by an earlier run, so a previous query's rows are never reused
        // for new filters.
        cachedQueryDataList = null;

        // 1. 解析 colDimValues（列分组维度）
        List<FieldMapping> colMappings = fullConfig.getFieldMappingsByRole("2");
        // Both resolvers get the same role "2" mappings and pick their own entry by dimLevel. The
        // group step runs first because it is the one that stores a query result in
        // cachedQueryDataList.
        LinkedHashMap<String, String> colDimValues = resolveColDimValues(
                colMappings, fullConfig, sourceObjs, qfilters);

        // 2. 解析 colDetailValues（列明细维度）
        LinkedHashMap<String, String> colDetailValues = resolveColDetailValues(
                colMappings, fullConfig, sourceObjs, qfilters);

        // 3. 将结果写入 context
        PdsSpreadHelper.setColDimValues(context, colDimValues);
        PdsSpreadHelper.setColDetailValues(context, colDetailValues);
        // This is null when source rows were supplied, when no query ran, or when the query
        // returned no rows.
        PdsSpreadHelper.setCachedQueryDataList(context, cachedQueryDataList);
    }

    /**
     * 解析列分组维度值（从 FieldMappings dimLevel=1 的字段中提取）。
     *
     * @param colMappings  列映射列表
     * @param fullConfig   全量配置
     * @param sourceObjs   源数据对象
     * @param qfilters     查询过滤器
     * @return 列分组维度值映射（ID→Label）
     */
    LinkedHashMap<String, String> resolveColDimValues(List<FieldMapping> colMappings,
                                                       PdsSpreadFullConfig fullConfig,
                                                       List<DynamicObject> sourceObjs,
                                                       QFilter[] qfilters) {
        // Only the first mapping with dimLevel 1 is used. With none, callers get an empty map,
        // never null.
        FieldMapping colGroupMapping = findByDimLevel(colMappings, 1);
        if (colGroupMapping == null) {
            return new LinkedHashMap<>();
        }

        // A non-empty sourceObjs list takes precedence, and the filters are then ignored. A null
        // or empty list falls through to the query.
        if (sourceObjs != null && !sourceObjs.isEmpty()) {
            return resolveColDimValuesFromSourceObjs(colGroupMapping, fullConfig, sourceObjs);
        }

        return resolveColDimValuesFromQuery(colGroupMapping, fullConfig, qfilters);
    }

    /**
     * 解析列明细维度值（从 FieldMappings dimLevel=2 的字段中提取）。
     *
     * @param colMappings  列映射列表
     * @param fullConfig   全量配置
     * @param sourceObjs   源数据对象
     * @param qfilters     查询过滤器
     * @return 列明细维度值映射（ID→Label），未配置时返回 null
     */
    LinkedHashMap<String, String> resolveColDetailValues(List<FieldMapping> colMappings,
                                                          PdsSpreadFullConfig fullConfig,
                                                          List<DynamicObject> sourceObjs,
                                                          QFilter[] qfilters) {
        FieldMapping colDetailMapping = findByDimLevel(colMappings, 2);
        if (colDetailMapping == null) {
            // Null here means "no detail dimension configured", which is distinct from the empty
            // map returned when one is configured but yields no values.
            return null;
        }

        if (sourceObjs != null && !sourceObjs.isEmpty()) {
            return resolveColDetailValuesFromSourceObjs(colDetailMapping, fullConfig, sourceObjs);
        }

        return resolveColDetailValuesFromQuery(colDetailMapping, fullConfig, qfilters);
    }

    /**
     * 获取缓存的查询结果。
     *
     * @return 缓存的查询结果，可能为 null
     */
    List<Map<String, Object>> getCachedQueryDataList() {
        // May return null before a query has run or after process has cleared it.
        return cachedQueryDataList;
    }

    /**
     * 设置缓存的查询结果。
     *
     * @param cachedQueryDataList 缓存的查询结果
     */
    void setCachedQueryDataList(List<Map<String, Object>> cachedQueryDataList) {
        // A list set here is used by the next query-based resolve instead of running a new query,
        // unless it is null or empty.
        this.cachedQueryDataList = cachedQueryDataList;
    }

    // ===================== 维度值解析内部方法 =====================

    /**
     * 从 sourceObjs 解析列分组维度值。
     *
     * @param colGroupMapping 列分组映射配置
     * @param fullConfig      全量配置
     * @param sourceObjs      源数据对象列表
     * @return 列分组维度值（code -> name），保持首次出现顺序
     */
    private LinkedHashMap<String, String> resolveColDimValuesFromSourceObjs(
            FieldMapping colGroupMapping, PdsSpreadFullConfig fullConfig,
            List<DynamicObject> sourceObjs) {
        // Field names may carry the entry entity prefix. For example, with entry key "entry",
        // "entry.material" and "entry_material" both become "material".
        String entryEntityKey = fullConfig.getEntryEntityKey();
        String nameFieldPath = stripEntryPrefix(colGroupMapping.getFieldName(), entryEntityKey);

        // 确定编码字段路径：优先使用 uniqueKey（唯一标识字段），否则使用 fieldName（名称字段）
        String uniqueKeyField = colGroupMapping.getUniqueKey();
        String codeFieldPath;
        if (uniqueKeyField != null && !uniqueKeyField.isEmpty()) {
            // The unique key has its prefix removed and every underscore turned into a dot. For
            // example, "entry_material_number" becomes "material.number", a nested property path
            // on the row.
            codeFieldPath = stripEntryPrefix(uniqueKeyField, entryEntityKey).replace(
                    "_", ".");
        } else {
            codeFieldPath = nameFieldPath;
        }

        // 名称字段路径（最终显示用）：基础资料字段追加 displayProp 或 .name 后缀
        String displayProp = colGroupMapping.getDisplayProp();
        String nameAccessPath = nameFieldPath;
        // For dataType "8", the name is read through a property of the referenced object.
        // "material" with no displayProp becomes "material.name", and with displayProp "number" it
        // becomes "material.number".
        if ("8".equals(colGroupMapping.getDataType())) {
            // 基础资料字段访问名称需要属性后缀，默认 name
            String suffix = (displayProp != null && !displayProp.isEmpty()) ? displayProp : "name";
            nameAccessPath = nameFieldPath + "." + suffix;
        }

        boolean isBasedataCol = "8".equals(colGroupMapping.getDataType());

        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (DynamicObject obj : sourceObjs) {
            try {
                // For dataType "8" the raw value may be a referenced DynamicObject, or null.
                // extractBasedataPkValue turns it into the primary key, so codes do not depend on
                // toString of the object.
                Object codeVal = obj.get(codeFieldPath);
                if (isBasedataCol) {
                    // 基础资料字段：codeVal 可能是 DynamicObject（表单对象 get 编码字段时返回关联对象）
                    codeVal = extractBasedataPkValue(codeVal, obj, nameFieldPath, codeFieldPath);
                }
                // Rows without a code add no entry. A code of only spaces becomes "" after trim
                // and is still kept.
                if (codeVal == null) {
                    continue;
                }
                String code = String.valueOf(codeVal).trim();
                // 读取名称值
                String name = readDisplayName(obj, nameAccessPath, code);
                // putIfAbsent keeps the label of the first row for each code. For example, rows
                // (1,"A") then (1,"B") give {1=A}.
                result.putIfAbsent(code, name);
            } catch (Exception ex) {
                // 单行解析失败不影响其他行
                PdsSpreadHelper.logFrameworkFallback(
                        "resolveFromSourceObjs.row", ex);
            }
        }
        return result;
    }

    /**
     * 从查询结果解析列分组维度值。
     *
     * @param colGroupMapping 列分组映射配置
     * @param fullConfig      全量配置
     * @param qfilters        查询过滤器
     * @return 列分组维度值（code -> name），保持首次出现顺序
     */
    private LinkedHashMap<String, String> resolveColDimValuesFromQuery(
            FieldMapping colGroupMapping, PdsSpreadFullConfig fullConfig,
            QFilter[] qfilters) {
        // 优先使用缓存的查询结果，避免重复查询
        List<Map<String, Object>> dataList = this.cachedQueryDataList;
        // An empty cached list is treated the same as no cache, so the query runs again.
        if (dataList == null || dataList.isEmpty()) {
            dataList = executeQuery(fullConfig, qfilters);
        }
        if (dataList == null || dataList.isEmpty()) {
            return new LinkedHashMap<String, String>();
        }

        // 缓存查询结果
        this.cachedQueryDataList = dataList;

        // The name alias is the column read for the label. resolveDimKey also receives the
        // unique-key alias to build the code, and rows whose code comes back empty are skipped.
        String nameAlias = colGroupMapping.resolveAlias();
        String uniqueKeyAlias = colGroupMapping.getUniqueKey();

        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Map<String, Object> row : dataList) {
            String code = PdsSpreadHelper.resolveDimKey(row, nameAlias, uniqueKeyAlias);
            if (code.isEmpty()) {
                continue;
            }
            // name 为显示值，code 为维度键
            String name = code; // fallback to ID value
            // When the name column is missing or null, the code doubles as the label.
            Object nameVal = row.get(nameAlias);
            if (nameVal != null) {
                name = String.valueOf(nameVal);
            }
            result.putIfAbsent(code, name);
        }
        // An empty result is returned as a fresh empty map, so callers never get null from this
        // path.
        if (result.isEmpty()) {
            return new LinkedHashMap<String, String>();
        }
        return result;
    }

    /**
     * 从 sourceObjs 解析列分组明细维度值。
     *
     * @param colDetailMapping 列分组明细映射配置
     * @param fullConfig       全量配置
     * @param sourceObjs       源数据对象列表
     * @return 列分组明细维度值（code -> name），保持首次出现顺序
     */
    private LinkedHashMap<String, String> resolveColDetailValuesFromSourceObjs(
            FieldMapping colDetailMapping, PdsSpreadFullConfig fullConfig,
            List<DynamicObject> sourceObjs) {
        String entryEntityKey = fullConfig.getEntryEntityKey();
        String fieldPath = stripEntryPrefix(colDetailMapping.getFieldName(), entryEntityKey);
        String displayProp = colDetailMapping.getDisplayProp();

        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (DynamicObject obj : sourceObjs) {
            try {
                // The field is read without a displayProp suffix, so basedata values arrive as
                // DynamicObject and plain values arrive as scalars.
                Object val = obj.get(fieldPath);
                if (val == null) {
                    continue;
                }
                String code;
                String name;
                if (val instanceof DynamicObject) {
                    // 基础资料字段：value 已被框架解析为 DynamicObject
                    DynamicObject bdRef = (DynamicObject) val;
                    // For basedata, the code is the primary key. The label is read from
                    // displayProp, defaulting to "name". If that property cannot be read, the
                    // reference's toString is used instead.
                    code = String.valueOf(bdRef.getPkValue());
                    // 从关联对象中按 displayProp 取名称
                    String prop = PdsSpreadHelper.isNotBlank(displayProp) ? displayProp : "name";
                    try {
                        name = bdRef.getString(prop);
                    } catch (Exception e) {
                        name = bdRef.toString();
                    }
                } else {
                    // For a scalar value, the trimmed text serves as both code and label, and a
                    // value that trims to "" is skipped.
                    code = val.toString().trim();
                    name = code;
                }
                if (code.isEmpty()) {
                    continue;
                }
                result.putIfAbsent(code, name);
            } catch (Exception ex) {
                PdsSpreadHelper.logFrameworkFallback(
                        "resolveDetailFromQuery.row", ex);
            }
        }
        return result;
    }

    /**
     * 从查询结果解析列分组明细维度值。
     *
     * @param colDetailMapping 列分组明细映射配置
     * @param fullConfig       全量配置
     * @param qfilters         查询过滤器
     * @return 列分组明细维度值（code -> name），保持首次出现顺序
     */
    private LinkedHashMap<String, String> resolveColDetailValuesFromQuery(
            FieldMapping colDetailMapping, PdsSpreadFullConfig fullConfig,
            QFilter[] qfilters) {
        // 优先使用缓存的查询结果，避免重复查询
        List<Map<String, Object>> dataList = this.cachedQueryDataList;
        // A query run here is used only for this call. It is not stored in cachedQueryDataList, so
        // only a list cached by the group step or set through the setter is reused.
        if (dataList == null || dataList.isEmpty()) {
            dataList = executeQuery(fullConfig, qfilters);
            if (dataList == null || dataList.isEmpty()) {
                return new LinkedHashMap<String, String>();
            }
        }

        String detailAlias = colDetailMapping.resolveAlias();
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Map<String, Object> row : dataList) {
            // No unique-key alias is passed, so the code comes from the detail alias column alone.
            // That same column also supplies the label.
            String code = PdsSpreadHelper.resolveDimKey(row, detailAlias, null);
            if (code.isEmpty()) {
                continue;
            }
            // name 为显示值，code 为维度键
            String name = code; // fallback to ID value
            Object nameVal = row.get(detailAlias);
            if (nameVal != null) {
                name = String.valueOf(nameVal);
            }
            result.putIfAbsent(code, name);
        }
        if (result.isEmpty()) {
            return new LinkedHashMap<String, String>();
        }
        return result;
    }

    // ===================== 通用工具方法 =====================

    /**
     * 按 dimLevel 查找字段映射。
     *
     * @param colMappings 列映射列表
     * @param dimLevel    目标维度层级
     * @return 匹配的字段映射，未找到时返回 null
     */
    private static FieldMapping findByDimLevel(List<FieldMapping> colMappings,
                                                int dimLevel) {
        // A null list counts as no match. When several mappings share the level, the first in list
        // order wins.
        if (colMappings == null) {
            return null;
        }
        for (FieldMapping fm : colMappings) {
            if (fm.getDimLevel() == dimLevel) {
                return fm;
            }
        }
        return null;
    }

    /**
     * 从动态对象中提取基础资料字段的主键值。
     * <p>读取到的值为基础资料 DynamicObject 时，提取其 pkValue 而非使用 toString()。</p>
     *
     * <p>兜底：编码值为空时尝试从名称字段关联的对象获取 pkValue。</p>
     *
     * @param codeVal       初始通过编码字段获取的值
     * @param obj           源数据行对象
     * @param nameFieldPath 名称字段路径
     * @param codeFieldPath 编码字段路径
     * @return 基础资料字段的主键值
     */
    private static Object extractBasedataPkValue(Object codeVal, DynamicObject obj,
                                                  String nameFieldPath, String codeFieldPath) {
        // 核心：读取到的是基础资料 DynamicObject，直接提取 pkValue
        if (codeVal instanceof DynamicObject) {
            // The primary key of the referenced object is returned whatever the code path pointed
            // at.
            return ((DynamicObject) codeVal).getPkValue();
        }
        // 兜底：尝试从关联字段获取 pkValue
        if (codeVal == null) {
            // Only when the code path gave null, the name field is read as a reference and its key
            // is used. Any other non-null value is returned unchanged.
            try {
                Object bdRef = obj.get(nameFieldPath);
                if (bdRef instanceof DynamicObject) {
                    return ((DynamicObject) bdRef).getPkValue();
                }
            } catch (Exception e) {
                PdsSpreadHelper.logFrameworkFallback("extractBasedataPkValue", e);
            }
        }
        return codeVal;
    }

    /**
     * 从动态对象中读取显示名称。
     * <p>将结果值转为字符串作为显示名称。</p>
     *
     * @param obj            源数据行对象
     * @param nameAccessPath 名称访问路径
     * @param fallback       读取失败时的兜底值
     * @return 显示名称
     */
    private static String readDisplayName(DynamicObject obj, String nameAccessPath,
                                            String fallback) {
        try {
            // A null value or a read failure both yield the fallback, which callers pass as the
            // row's code.
            Object nameVal = obj.get(nameAccessPath);
            if (nameVal == null) {
                return fallback;
            }
            return String.valueOf(nameVal);
        } catch (Exception ex) {
            // 名称读取失败时使用编码值作为兜底
            PdsSpreadHelper.logFrameworkFallback("readDisplayName", ex);
            return fallback;
        }
    }

    /**
     * 执行查询获取所有数据。
     *
     * @param fullConfig 全量配置
     * @param qfilters   查询过滤器
     * @return 查询结果，实体或映射未配置、查询失败时返回 null
     */
    private static List<Map<String, Object>> executeQuery(PdsSpreadFullConfig fullConfig,
                                                            QFilter[] qfilters) {
        String entityKey = fullConfig.getEntityKey();
        List<FieldMapping> allMappings = fullConfig.getFieldMappings();
        // Without an entity key or any mappings there is nothing to select, so null is returned
        // and callers produce an empty map.
        if (entityKey == null || entityKey.isEmpty()
                || allMappings == null || allMappings.isEmpty()) {
            return null;
        }
        try {
            return PdsSpreadMatrixDataLoader.queryData(entityKey, allMappings,
                    qfilters, fullConfig.getSortOrder());
        } catch (Exception e) {
            // A failed query is logged and reported as null rather than thrown, so dimension
            // resolution degrades to empty results.
            PdsSpreadHelper.logFrameworkFallback("executeQuery", e);
            return null;
        }
    }

    /**
     * 去除分录实体前缀获取字段名。
     * <p>支持 "entryEntityKey." 与 "entryEntityKey_" 两种前缀形式。</p>
     *
     * @param fullKey        带前缀的字段全称
     * @param entryEntityKey 分录实体标识
     * @return 去除前缀后的字段名
     */
    static String stripEntryPrefix(String fullKey, String entryEntityKey) {
        // A null key becomes "", and a missing entry key leaves the name as is. The dot prefix is
        // tried before the underscore prefix, and only one prefix is removed.
        if (fullKey == null) {
            return "";
        }
        if (entryEntityKey == null || entryEntityKey.isEmpty()) {
            return fullKey;
        }
        String dotPrefix = entryEntityKey + ".";
        if (fullKey.startsWith(dotPrefix)) {
            return fullKey.substring(dotPrefix.length());
        }
        String underscorePrefix = entryEntityKey + "_";
        if (fullKey.startsWith(underscorePrefix)) {
            return fullKey.substring(underscorePrefix.length());
        }
        return fullKey;
    }

}
