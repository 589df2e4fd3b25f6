/*
 * Loads records of the pds_spreadconfig entity and turns each one into a PdsSpreadFullConfig. A
 * record can be found by primary key, by number, by business object, or through the
 * pds_spreadconfig_filter extended-filter scheme. Every lookup path ends in buildFullConfig. That
 * method reads the base fields, then the field-mapping entries and total-row entries sorted by
 * seq, and then derives a PdsSpreadMatrixConfig by sorting the visible mappings by role. Only
 * loadById keeps results, in a per-thread map tied to the current request trace id. The ID-list
 * methods try SchemeFilterUtils first and fall back to a query on bizobject plus enable = "1".
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;

/**
 * 表格配置统一加载器
 * 
 * <p>从DB加载：
 * 基础字段 + 字段映射分录 + 合计行分录 → 构建 {@link PdsSpreadFullConfig} 和 {@link PdsSpreadMatrixConfig}。</p>
 */
public class PdsSpreadMatrixConfigLoader {

    /**
     * Entity key used for every query and full load in this class, and also passed to
     * SchemeFilterUtils as the scheme entity.
     */
    public static final String ENTITY_KEY = "pds_spreadconfig";
    
    // 基础字段
    private static final String F_BIZ_OBJECT = "bizobject";
    private static final String F_LOCK_MODE = "lockmode";
    private static final String F_REPORT_TYPE = "reporttype";
    private static final String F_FROZEN_COLUMNS = "frozencolumns";
    
    // 扩展过滤场景编号
    public static final String EXT_FILTER_NUMBER = "pds_spreadconfig_filter";
    
    // 分录与合计行
    private static final String E_FM = "entryentity";
    /**
     * Entry collection holding total-row settings. Like the field-mapping entries, its rows are
     * read sorted by their seq value.
     */
    private static final String E_TC = "entrytotal";

    /**
     * "id" is both the only projected column in id queries and the property read back as the
     * primary key.
     */
    private static final String SELECT_ID = "id";

    // 同一请求内配置缓存：key=configId，以 traceId 区分请求
    private static final ThreadLocal<String> CACHE_EPOCH = new ThreadLocal<>();
    /**
     * Works with CACHE_EPOCH: the epoch stores the trace id that the map belongs to. When a thread
     * starts serving a different trace id, the map is replaced, so entries from an earlier request
     * are never returned.
     */
    private static final ThreadLocal<Map<Long, PdsSpreadFullConfig>> REQUEST_CACHE = new ThreadLocal<>();

    private PdsSpreadMatrixConfigLoader() {
        // 禁止实例化
    }

    // ==================== 公有API ====================

    private static Map<Long, PdsSpreadFullConfig> requestCache() {
        // Returns the cache map for the current request, or null when no trace id can be found,
        // which makes callers skip caching and go to the database.
        String traceId = null;
        try {
            RequestContext rc = RequestContext.get();
            if (rc != null) {
                traceId = rc.getTraceId();
            }
        } catch (Exception e) {
            // Any failure while reading the request context is treated the same as having no trace
            // id.
            traceId = null;
        }
        if (traceId == null) {
            return null;
        }
        // Example: the thread last cached for trace A and now sees trace B. The epoch is set to B
        // and an empty map replaces A's entries.
        if (!Objects.equals(traceId, CACHE_EPOCH.get())) {
            CACHE_EPOCH.set(traceId);
            Map<Long, PdsSpreadFullConfig> fresh = new HashMap<>(4);
            REQUEST_CACHE.set(fresh);
            return fresh;
        }
        Map<Long, PdsSpreadFullConfig> cache = REQUEST_CACHE.get();
        // The epoch matches but this thread has no map stored, so one is created and stored.
        if (cache == null) {
            cache = new HashMap<>(4);
            REQUEST_CACHE.set(cache);
        }
        return cache;
    }

    private static PdsSpreadFullConfig loadByFilter(QFilter qf) {
        // queryOne projects only the id of a matching row. If several enabled rows match the
        // filter, the code gives no ordering to choose between them.
        DynamicObject idObj = QueryServiceHelper.queryOne(ENTITY_KEY, SELECT_ID, qf.toArray());
        if (idObj == null) {
            return null;
        }
        Object pkId = idObj.get(SELECT_ID);
        // A second, full load is needed because the id-only projection carries neither the entry
        // collections nor the other fields that buildFullConfig reads.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_KEY);
        if (obj == null) {
            return null;
        }
        return buildFullConfig(obj);
    }

    /**
     * 按主键ID加载完整配置
     *
     * <p>同一请求内以 configId 合并查询结果（仅是请求级合并）。</p>
     */
    public static PdsSpreadFullConfig loadById(Object pkId) {
        // A null key returns null without touching the cache or the database.
        if (pkId == null) {
            return null;
        }
        Long cacheKey = null;
        // Example: Integer 42 or String "42" both give cache key 42L. "abc" throws
        // NumberFormatException, which is logged; the key stays null, so the cache is bypassed and
        // the record is loaded directly by the raw key.
        if (pkId instanceof Number) {
            cacheKey = ((Number) pkId).longValue();
        } else {
            try {
                cacheKey = Long.valueOf(pkId.toString());
            } catch (NumberFormatException e) {
                // 主键非数字时跳过请求级缓存直接查库
                PdsSpreadHelper.logFrameworkFallback("loadById.parseCacheKey", e);
            }
        }
        // The request cache is consulted only when a numeric key was derived.
        Map<Long, PdsSpreadFullConfig> cache = cacheKey != null ? requestCache() : null;
        if (cache != null) {
            PdsSpreadFullConfig hit = cache.get(cacheKey);
            if (hit != null) {
                return hit;
            }
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_KEY);
        PdsSpreadFullConfig config = obj != null ? buildFullConfig(obj) : null;
        // Only non-null results are stored, so an id with no record is looked up in the database
        // again on every call.
        if (cache != null && config != null) {
            cache.put(cacheKey, config);
        }
        return config;
    }

    /**
     * 按配置编号加载完整配置
     */
    public static PdsSpreadFullConfig load(String configNumber) {
        // A null or empty number returns null without querying.
        if (configNumber == null || configNumber.isEmpty()) {
            return null;
        }
        QFilter qf = new QFilter("number", "=", configNumber);
        // Only records whose enable field equals "1" can match.
        qf.and("enable", "=", "1");
        return loadByFilter(qf);
    }

    /**
     * 按编号加载展示配置
     */
    public static PdsSpreadMatrixConfig loadByNumber(String configNumber) {
        PdsSpreadFullConfig full = load(configNumber);
        // Returns just the display part of the full config, or null when no enabled record has
        // this number.
        return full != null ? full.getDisplayConfig() : null;
    }

    /**
     * 按原单实体标识加载完整配置
     */
    public static PdsSpreadFullConfig loadByEntity(String sourceEntityKey) {
        if (sourceEntityKey == null || sourceEntityKey.isEmpty()) {
            return null;
        }
        // Matches on the bizobject field instead of number, with the same enable = "1"
        // restriction.
        QFilter qf = new QFilter(F_BIZ_OBJECT, "=", sourceEntityKey);
        qf.and("enable", "=", "1");
        return loadByFilter(qf);
    }

    // ==================== 扩展过滤场景重载 ====================

    /**
     * 加载单据关联的全部表格方案ID
     *
     * <p>通过 SchemeFilterUtils 按 pds_spreadconfig_filter 过滤出适用的全部表格方案。</p>
     *
     * @param sourceEntityKey 原单实体标识
     * @param projectObj      单据对象（可为 null）
     * @return 适用的全部表格方案ID列表，降级时返回按bizobject查全部启用方案的所有ID
     */
    public static List<Long> loadAllIdsByEntity(String sourceEntityKey, DynamicObject projectObj) {
        // Returns an immutable empty list for a missing entity key, so callers must not add to the
        // result.
        if (sourceEntityKey == null || sourceEntityKey.isEmpty()) {
            return Collections.emptyList();
        }
        // 有扩展过滤对象：精确过滤，返回全部匹配方案
        if (projectObj != null) {
            Map<String, Object> paramMap = new HashMap<>(2);
            // The bizobject value is handed to SchemeFilterUtils under the key "bizobject" as a
            // scheme parameter.
            paramMap.put(F_BIZ_OBJECT, sourceEntityKey);
            List<Long> ids = SchemeFilterUtils.getAllSchemeIds(
                projectObj, EXT_FILTER_NUMBER, paramMap);
            // A null or empty filter result falls through to the plain query, so the filter path
            // never returns an empty list by itself.
            if (ids != null && !ids.isEmpty()) {
                return ids;
            }
        }
        // 降级：不带扩展过滤，按 bizobject + enable 查全部启用方案
        QFilter qf = new QFilter(F_BIZ_OBJECT, "=", sourceEntityKey)
            .and("enable", "=", "1");
        // The fallback ignores the document object and returns the ids of every enabled config for
        // this bizobject.
        DynamicObjectCollection rows = QueryServiceHelper.query(
            ENTITY_KEY, SELECT_ID, qf.toArray());
        return extractIdList(rows);
    }

    /**
     * 只查出当前业务对象下所有适用的 reporttype="1" 的方案ID。
     */
    public static List<Long> loadSpreadOnlyIdsByEntity(String sourceEntityKey, DynamicObject projectObj) {
        // An empty input list is returned as is, which skips the second query.
        List<Long> allIds = loadAllIdsByEntity(sourceEntityKey, projectObj);
        if (allIds.isEmpty()) {
            return allIds;
        }
        // Re-queries the candidate ids together with reporttype = "1", so only spreadsheet-type
        // configs remain. The result follows query order, not the order of allIds.
        QFilter idFilter = new QFilter(SELECT_ID, "in", allIds.toArray(new Long[0]));
        QFilter typeFilter = new QFilter(F_REPORT_TYPE, "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query(
            ENTITY_KEY, SELECT_ID, new QFilter[]{idFilter, typeFilter});
        return extractIdList(rows);
    }

    /**
     * 按原单实体标识，通过扩展过滤匹配最佳表格方案
     *
     * <p>SchemeFilterUtils 返回的方案ID大于 0 时加载完整 config 对象；
     * 否则降级到 {@link #loadByEntity(String)}。</p>
     *
     * @param sourceEntityKey 原单实体标识
     * @param projectObj      单据对象（可为 null）
     * @return 最匹配的完整配置，未找到时返回 null
     */
    public static PdsSpreadFullConfig loadByEntity(String sourceEntityKey, DynamicObject projectObj) {
        if (sourceEntityKey == null || sourceEntityKey.isEmpty()) {
            return null;
        }
        if (projectObj != null) {
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put(F_BIZ_OBJECT, sourceEntityKey);
            // The returned id is used only when it is greater than 0. Zero or a negative value, or
            // a failed load of that id, leads to the bizobject fallback.
            long schemeId = SchemeFilterUtils.getFirstSchemeIdByBizObject(
                sourceEntityKey, projectObj, ENTITY_KEY, EXT_FILTER_NUMBER, paramMap);
            if (schemeId > 0) {
                // This path builds the config directly and does not read or fill the request cache
                // that loadById uses.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), ENTITY_KEY);
                if (obj != null) {
                    return buildFullConfig(obj);
                }
            }
        }
        // Reached when projectObj is null or the extended filter gave no usable scheme; selects by
        // bizobject and enable only.
        return loadByEntity(sourceEntityKey);
    }

    // ==================== 构建完整配置 ====================

    /**
     * 从配置 DynamicObject 构建完整配置（基础字段 + 映射分录 + 合计行分录）
     */
    private static PdsSpreadFullConfig buildFullConfig(DynamicObject obj) {
        PdsSpreadFullConfig full = new PdsSpreadFullConfig();
        // Builds one full config from a loaded record: base fields, then the sorted mapping and
        // total entries, then the display config derived from those same mappings.
        full.setConfigId(obj.getLong(SELECT_ID));
        
        // 基础字段
        Object bizObj = obj.get(F_BIZ_OBJECT);
        // bizobject may come back as a reference object, in which case its number is used, or as a
        // plain value, whose trimmed string form is used. When it is null, entityKey is not set.
        if (bizObj instanceof DynamicObject) {
            full.setEntityKey(((DynamicObject) bizObj).getString("number"));
        } else if (bizObj != null) {
            full.setEntityKey(bizObj.toString().trim());
        }
        full.setLockMode(obj.getString(F_LOCK_MODE));
        String reportType = obj.getString(F_REPORT_TYPE);
        // 空白值不设置，去除首尾空格后再写入
        if (reportType != null && !reportType.trim().isEmpty()) {
            full.setReportType(reportType.trim());
        }
        full.setConfigNumber(obj.getString("number"));
        full.setFrozenColumns(obj.getInt(F_FROZEN_COLUMNS));
        
        // 字段映射分录（含 entryEntityKey 推导）
        List<PdsSpreadFullConfig.FieldMapping> mappings = buildFieldMappings(obj);
        full.setFieldMappings(mappings);
        // The entry entity key comes only from the first mapping in seq order. Example:
        // "pqp_quoteentry.frowno" gives "pqp_quoteentry"; a first field name without a dot leaves
        // the key unset.
        if (!mappings.isEmpty()) {
            String firstPath = mappings.get(0).getFieldName();
            if (firstPath != null && firstPath.contains(".")) {
                full.setEntryEntityKey(firstPath.substring(0, firstPath.indexOf('.')));
            }
        }
        
        // 合计行分录
        full.setTotalConfigs(buildTotalConfigs(obj));
        
        // 构建展示配置
        PdsSpreadMatrixConfig displayConfig = buildDisplayConfig(obj, mappings);
        full.setDisplayConfig(displayConfig);
        
        return full;
    }

    /**
     * 构建字段映射分录
     */
    private static List<PdsSpreadFullConfig.FieldMapping> buildFieldMappings(DynamicObject obj) {
        List<PdsSpreadFullConfig.FieldMapping> mappings = new ArrayList<>();
        DynamicObjectCollection fmEntries = obj.getDynamicObjectCollection(E_FM);
        // A record without the mapping entry collection yields an empty, mutable list instead of
        // null.
        if (fmEntries == null) {
            return mappings;
        }
        // Stream sorting on an ordered collection is stable, so rows with equal seq keep their
        // stored order.
        fmEntries.stream()
            .sorted(Comparator.comparingInt(o -> o.getInt("seq")))
            .forEach(row -> mappings.add(mapFieldMappingRow(row)));
        return mappings;
    }

    /**
     * 将字段映射分录行映射为 FieldMapping DTO
     */
    private static PdsSpreadFullConfig.FieldMapping mapFieldMappingRow(DynamicObject row) {
        PdsSpreadFullConfig.FieldMapping fm = new PdsSpreadFullConfig.FieldMapping();
        fm.setSeq(row.getInt("seq"));
        fm.setRole(row.getString("role"));
        fm.setFieldName(row.getString("fieldname"));
        // The alias is computed right after seq, role and fieldName are set, and before the
        // remaining setters run.
        fm.setAlias(fm.computeAlias());
        fm.setColName(row.getString("colname"));
        fm.setDataType(row.getString("datatype"));
        fm.setVisible(row.getBoolean("isvisible"));
        fm.setColWidth(row.getInt("colwidth"));
        fm.setMergeSame(row.getBoolean("ismergesame"));
        fm.setHeaderGroup(row.getString("headergroup"));
        fm.setDimLevel(row.getInt("dimlevel"));
        fm.setDimType(row.getString("dimtype"));
        fm.setFixedValues(row.getString("fixedvalues"));
        fm.setSpanHeader(row.getBoolean("isspanheader"));
        String rawUniqueKey = row.getString("uniquekey");
        // Dots in the unique key become underscores, for example "org.number" becomes
        // "org_number"; a blank key is stored as null.
        fm.setUniqueKey(PdsSpreadHelper.isNotBlank(rawUniqueKey)
                ? rawUniqueKey.replace(".", "_")
                : null);
        fm.setBindLevel(row.getInt("bindlevel"));
        fm.setAggType(row.getString("aggtype"));
        fm.setFormat(row.getString("format"));
        fm.setEditable(row.getBoolean("iseditable"));
        fm.setEditCondition(row.getString("editcondition"));

        // 以下字段为配置扩展字段，通过安全读取处理向后兼容
        // 精度类型：未设置或字段不存在时不覆盖
        String precType = readOptionalString(row, "precisiontype");
        if (precType != null) fm.setPrecisionType(precType);

        // 显示属性
        fm.setDisplayProp(readOptionalString(row, "displayprop"));

        // 基础资料动态单据标识：总是从 DynamicObject 读取，不依赖 displayProp
        fm.setBasedataEntity(readBasedataEntityNumber(row));

        // 动态维度公式配置（公式行字段）
        fm.setFormula(readOptionalString(row, "calcformula"));
        fm.setCalcformulaTag(readOptionalString(row, "calcformula_tag"));
        
        // 编辑样式
        fm.setEditStyle(readOptionalString(row, "editstyle"));

        return fm;
    }

    /**
     * 构建合计行分录
     */
    private static List<PdsSpreadFullConfig.TotalConfig> buildTotalConfigs(DynamicObject obj) {
        List<PdsSpreadFullConfig.TotalConfig> configs = new ArrayList<>();
        // A missing total entry collection yields an empty, mutable list.
        DynamicObjectCollection tcEntries = obj.getDynamicObjectCollection(E_TC);
        if (tcEntries == null) {
            return configs;
        }
        tcEntries.stream()
            .sorted(Comparator.comparingInt(o -> o.getInt("seq")))
            .forEach(row -> {
                PdsSpreadFullConfig.TotalConfig tc = new PdsSpreadFullConfig.TotalConfig();
                // Each total row is copied field by field. The aggregation type comes from the
                // totalaggtype column, not from the mapping column aggtype.
                tc.setSeq(row.getInt("seq"));
                tc.setTotalType(row.getString("totaltype"));
                tc.setTotalName(row.getString("totalname"));
                tc.setPosition(row.getString("position"));
                tc.setTargetAlias(row.getString("targetalias"));
                tc.setAggType(row.getString("totalaggtype"));
                tc.setGroupBy(row.getString("groupby"));
                configs.add(tc);
            });
        return configs;
    }

    /**
     * 将字段映射分层转换为展示配置（使用 role 字段分类）
     */
    private static PdsSpreadMatrixConfig buildDisplayConfig(
            DynamicObject obj,
            List<PdsSpreadFullConfig.FieldMapping> mappings) {
        PdsSpreadMatrixConfig config = new PdsSpreadMatrixConfig();
        // Lock mode and frozen columns are copied from the record again instead of from the full
        // config object.
        String lockMode = obj.getString(F_LOCK_MODE);
        config.setLockMode(lockMode);
        config.setFrozenColumns(obj.getInt(F_FROZEN_COLUMNS));
        
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            // Hidden mappings and mappings with a null role are skipped. Roles other than "1", "2"
            // and "3" fall through the switch without effect.
            if (!fm.isVisible() || fm.getRole() == null) {
                continue;
            }
            switch (fm.getRole()) {
                case "1":
                    applyRowFieldConfig(config, fm);
                    break;
                case "2":
                    applyColFieldConfig(config, fm);
                    break;
                case "3":
                    applyValueFieldConfig(config, fm);
                    break;
            }
        }
        // 检测是否为三级表头（分组列+明细列+额外列），由字段配置自动判定
        boolean hasGroup = config.getColGroup() != null;
        boolean hasDetail = config.getColDetail() != null;
        boolean hasExtra = !config.getExtraCols().isEmpty();
        boolean hasValueKey = config.getValueKey() != null;
        config.setThreeLevel(hasGroup && hasDetail && hasExtra && !hasValueKey);
        
        return config;
    }

    // ==================== 配置解析方法 ====================

    /**
     * 解析行字段分层（role="1"）
     */
    private static void applyRowFieldConfig(PdsSpreadMatrixConfig config, PdsSpreadFullConfig.FieldMapping fm) {
        PdsSpreadMatrixConfig.RowFieldConfig rfc = new PdsSpreadMatrixConfig.RowFieldConfig(
            fm.getAlias(), fm.getColName(), fm.isMergeSame(), null);
        String hg = fm.getHeaderGroup();
        if (PdsSpreadHelper.isNotBlank(hg)) {
            rfc.setHeaderGroup(hg.trim());
        }
        String fmt = fm.getFormat();
        if (PdsSpreadHelper.isNotBlank(fmt)) {
            rfc.setFormat(fmt.trim());
        }
        config.addRowField(rfc);
    }

    /**
     * 解析列维度字段（role="2"）
     */
    private static void applyColFieldConfig(PdsSpreadMatrixConfig config, PdsSpreadFullConfig.FieldMapping fm) {
        // dimLevel exactly 1 fills the column group slot; any other level, including 0, fills the
        // detail slot. Each slot holds one config, and mappings are applied in seq order.
        if (fm.getDimLevel() == 1) {
            config.setColGroup(new PdsSpreadMatrixConfig.ColGroupConfig(
                fm.getAlias(), fm.getUniqueKey()));
        } else {
            config.setColDetail(new PdsSpreadMatrixConfig.ColDetailConfig(
                fm.getAlias(), fm.getUniqueKey()));
        }
    }

    /**
     * 解析值字段（role="3"）
     */
    private static void applyValueFieldConfig(PdsSpreadMatrixConfig config, PdsSpreadFullConfig.FieldMapping fm) {
        // A positive bindLevel makes the field an extra column under the column dimensions. Zero
        // or a negative value makes it the single matrix value field.
        if (fm.getBindLevel() > 0) {
            // 绑定了列：额外列（三级表头模式，由分组列+明细列+额外列自动判定）
            PdsSpreadMatrixConfig.ExtraColConfig ec = new PdsSpreadMatrixConfig.ExtraColConfig(
                fm.getAlias(), fm.getColName(), fm.getFormat());
            ec.setEditable(fm.isEditable());
            ec.setEditCondition(fm.getEditCondition());
            ec.setDataType(fm.getDataType());
            // Combo items are parsed only for data type "9" with non-blank fixed values; other
            // extra columns keep no item lists.
            if ("9".equals(fm.getDataType()) && PdsSpreadHelper.isNotBlank(fm.getFixedValues())) {
                parseComboItems(ec, fm.getFixedValues());
            }
            ec.setAggType(fm.getAggType());
            config.addExtraCol(ec);
        } else {
            // 未绑定列：矩阵值列
            config.setValueKey(fm.getAlias());
            config.setValueFormat(fm.getFormat());
        }
    }

    private static List<Long> extractIdList(DynamicObjectCollection rows) {
        // Null or empty query results give an immutable empty list.
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            result.add(row.getLong(SELECT_ID));
        }
        return result;
    }

    private static void parseComboItems(PdsSpreadMatrixConfig.ExtraColConfig ec, String fixedValues) {
        List<String>[] parsed = PdsSpreadHelper.parseComboItems(fixedValues);
        // The first parsed list is always applied. The second is applied only when non-null,
        // otherwise comboItemValues is left as it was.
        ec.setComboItems(parsed[0]);
        if (parsed[1] != null) {
            ec.setComboItemValues(parsed[1]);
        }
    }

    // ==================== 安全字段读取 ====================

    /**
     * 安全读取基础资料对接的动态单据标识，字段不存在时返回 null
     */
    private static String readBasedataEntityNumber(DynamicObject row) {
        try {
            // Checks that the property exists on the entity type before reading it, so records
            // whose type lacks basedataentity give null instead of an error.
            if (row.getDataEntityType().getProperties().get("basedataentity") == null) {
                return null;
            }
            Object val = row.get("basedataentity");
            // A reference object gives its trimmed number and a plain string gives its trimmed
            // value. Blank results and any other value type give null.
            if (val instanceof DynamicObject) {
                String number = ((DynamicObject) val).getString("number");
                return PdsSpreadHelper.isNotBlank(number) ? number.trim() : null;
            }
            if (val instanceof String) {
                String s = ((String) val).trim();
                return s.isEmpty() ? null : s;
            }
        } catch (Exception e) {
            // Any failure during the read is logged and treated as no value.
            PdsSpreadHelper.logFrameworkFallback("readBasedataEntityNumber", e);
        }
        return null;
    }

    /**
     * 安全读取实体可选属性（displayprop / precisiontype 等），字段不存在时返回 null
     */
    private static String readOptionalString(DynamicObject row, String propKey) {
        try {
            // Same property-existence check as above. A present but blank value is also returned
            // as null, and non-blank values are trimmed.
            if (row.getDataEntityType().getProperties().get(propKey) == null) {
                return null;
            }
            String val = row.getString(propKey);
            return PdsSpreadHelper.isNotBlank(val) ? val.trim() : null;
        } catch (Exception e) {
            PdsSpreadHelper.logFrameworkFallback("readOptionalString[" + propKey + "]", e);
            return null;
        }
    }
}
