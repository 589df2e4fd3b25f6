/*
 * Resolves data for a main entity from an enabled, audited pds_datasource configuration, chosen by
 * scheme match first and by main entity number second. For each detail row it pre-parses filters
 * and field mappings, then fetches rows from an extension plugin or a source entity query and
 * stores them, with their mapping metadata, in a PdsDataSourceResult. Attachment targets go
 * through PdsAttachSourceResolver instead. Each public entry point opens the PdsJsonRowUtils cache
 * and closes it in finally, so every resolution runs inside one open/close pair. Legacy mobile
 * handlers are wrapped by an adapter so that they serve as plugins.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.dataresolve.PdsComboCaptionResolver;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>数据源配置引擎</h1>
 *
 * <p>按 {@code pds_datasource} 中启用且已审核的配置取数：配置包含过滤条件、取值逻辑、排序与字段映射。
 * 每条明细按<b>扩展插件</b>或<b>业务对象</b>两种分支解析。</p>
 *
 * <ul>
 *   <li>{@link #execute(String, DynamicObject, IFormView)}：解析某条记录下的全部目标（单据类型走
 *       {@link PdsDataSourceResult#addEntryData}，附件走 {@link PdsDataSourceResult#addAttachData}）。</li>
 *   <li>{@link #loadProfile(String)}：只取动态列元数据，不读源单数据。</li>
 * </ul>
 *
 * <p>扩展插件可实现 {@link IPdsDataSourcePlugin}，或实现 {@link IPdsMobDataHandler} 由适配器包装；
 * 业务对象分支则按匹配条件、字段映射过滤取数。方案命中规则见 {@link #loadEnabledConfig}。</p>
 */
@SdkPublic
public final class PdsDataSourceExecutor {

    private static final Log LOGGER = LogFactory.getLog(PdsDataSourceExecutor.class);

    /** 配置头表 + 明细所需字段 */
    private static final String CONFIG_SELECT_FIELDS = buildConfigSelectFields();

    /**
     * Only the static entry points are used, so no instance can be created.
     */
    private PdsDataSourceExecutor() {
    }

    // ========================================================================
    // 外部 API
    // ========================================================================

    /**
     * 解析某条记录下的整包明细。
     *
     * @param billObj 业务对象（提供主键/方案匹配字段，可为 null）
     * @param view    表单视图，传给扩展插件上下文
     * @return 结果容器（主单据为空或未命中配置时返回 {@link PdsDataSourceResult#empty()}）
     */
    public static PdsDataSourceResult execute(String mainBill, DynamicObject billObj, IFormView view) {
        // A blank main entity returns before the cache is opened, so nothing has to be closed on
        // this path.
        if (StringUtils.isBlank(mainBill)) {
            return PdsDataSourceResult.empty();
        }
        // Opened before the try so that the finally block pairs with it. The early empty returns
        // below still reach closeCache.
        PdsJsonRowUtils.openCache();
        try {
            // Null means that neither a scheme match nor the plain enabled and audited lookup
            // found a configuration.
            DynamicObject config = loadEnabledConfig(mainBill, billObj);
            if (config == null) {
                return PdsDataSourceResult.empty();
            }
            PdsDataSourceResult result = new PdsDataSourceResult();
            // 动态列档案
            fillDynProfile(config, result);
            // The profile is filled before the detail check, so a configuration with no detail
            // rows still returns its entry type and nothing else.
            DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                return result;
            }
            // Targets are resolved one by one into the same result. resolveOneTarget turns runtime
            // failures during fetching into result warnings, so one failing target does not stop
            // the ones after it.
            for (DynamicObject entry : entries) {
                resolveOneTarget(config, entry, billObj, view, result);
            }
            return result;
        } finally {
            PdsJsonRowUtils.closeCache();
        }
    }

    /**
     * 附件目标合并入口：对每个 {@code targettype="2"} 的明细解析附件行，按 {@code targetkey} 收集为
     * {@code Map<targetKey, List<Map>>}。结果按明细配置顺序遍历，同一 targetKey 跨明细时按命中顺序累积。
     *
     * <ul>
     *   <li>单条明细解析失败只记日志，不影响其它明细</li>
     *   <li>targettype 不为 "2" 的明细不进入结果</li>
     * </ul>
     *
     * @param billObj 业务对象（为 null 时返回空 Map）
     * @return {@code Map<targetKey, List<row>>}；空配置 / 配置缺失 / 无附件目标 → 返回空 Map（不返回 null）
     */
    public static Map<String, List<Map<String, Object>>> executeAttachMerged(
            String mainBill, DynamicObject billObj) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        // Unlike execute, a null bill object yields an empty map here instead of a fallback to the
        // plain configuration lookup.
        if (StringUtils.isBlank(mainBill) || billObj == null) {
            return out;
        }
        PdsJsonRowUtils.openCache();
        try {
            DynamicObject config = loadEnabledConfig(mainBill, billObj);
            if (config == null) {
                return out;
            }
            DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                return out;
            }
            for (DynamicObject entry : entries) {
                // Only attachment targets are collected here. Entity and other target types are
                // skipped without a warning.
                if (!"2".equals(entry.getString("targettype"))) {
                    continue;
                }
                String targetKey = entry.getString("targetkey");
                if (StringUtils.isBlank(targetKey)) {
                    continue;
                }
                // 累积模式合并结果到 out[targetKey]
                try {
                    String srcBizObj = entry.getString("srcbizobject.number");
                    // Unlike resolveOneTarget, pre-resolution sits inside this try, so a bad
                    // condition or mapping on one entry is only logged.
                    PreFilters pre = preResolveFilters(entry, billObj, srcBizObj);
                    List<Map<String, Object>> part = resolveAttachData(config, entry, billObj, pre);
                    List<Map<String, Object>> bucket =
                            out.computeIfAbsent(targetKey, k -> new ArrayList<>());
                    if (part != null && !part.isEmpty()) {
                        bucket.addAll(part);
                    }
                } catch (RuntimeException ex) {
                    // The failing entry contributes nothing more, but a bucket already created for
                    // its key stays in the map.
                    LOGGER.error("[PdsDataSource] executeAttachMerged fail, mainBill={}, targetKey={}",
                            mainBill, targetKey, ex);
                }
            }
            return out;
        } finally {
            PdsJsonRowUtils.closeCache();
        }
    }

    /**
     * 只解析指定 targetKey 的首条明细。
     *
     * @param mainBill  {@code pds_datasource.mainobject.number}
     * @param billObj   业务对象（可为空，仅影响方案匹配与过滤取值）
     * @param targetKey 目标 key
     * @return 仅含该 targetKey 结果；传空 key 或未命中配置返回 {@link PdsDataSourceResult#empty()}
     */
    public static PdsDataSourceResult executeForTarget(
            String mainBill, DynamicObject billObj, IFormView view, String targetKey) {
        // Both the main entity and the target key are required. Either one blank gives the shared
        // empty result.
        if (StringUtils.isBlank(mainBill) || StringUtils.isBlank(targetKey)) {
            return PdsDataSourceResult.empty();
        }
        PdsJsonRowUtils.openCache();
        try {
            DynamicObject config = loadEnabledConfig(mainBill, billObj);
            if (config == null) {
                return PdsDataSourceResult.empty();
            }
            PdsDataSourceResult result = new PdsDataSourceResult();
            // 动态列档案仍按整份配置填充
            fillDynProfile(config, result);
            // The dynamic profile above covers every target in the configuration, not only the
            // requested one.
            DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                return result;
            }
            for (DynamicObject entry : entries) {
                // Detail rows with other keys are ignored. The first match is resolved and
                // returned at once, so later entries with the same key are never read.
                if (!targetKey.equals(entry.getString("targetkey"))) {
                    continue;
                }
                resolveOneTarget(config, entry, billObj, view, result);
                // 只返回首条命中的 targetKey 结果
                return result;
            }
            // No entry matched the key. The result still carries the entry type and dynamic
            // columns rather than being the empty result.
            return result;
        } finally {
            PdsJsonRowUtils.closeCache();
        }
    }

    /**
     * 仅加载动态列档案，给列表使用。
     *
     * <p>只按主实体标识读取启用且已审核的配置并填充动态列（{@link #fillDynProfile}），
     * 不调用任何扩展插件、也不读源单数据。</p>
     *
     * @param mainBill 主实体标识
     * @return 已填好动态列的结果容器；未命中配置返回 {@link PdsDataSourceResult#empty()}
     */
    public static PdsDataSourceResult loadProfile(String mainBill) {
        if (StringUtils.isBlank(mainBill)) {
            return PdsDataSourceResult.empty();
        }
        PdsJsonRowUtils.openCache();
        try {
            // With no bill object available, scheme matching is skipped and only the main entity
            // number, enable flag and audit status decide the configuration.
            DynamicObject config = loadEnabledConfigSimple(mainBill);
            if (config == null) {
                return PdsDataSourceResult.empty();
            }
            PdsDataSourceResult result = new PdsDataSourceResult();
            fillDynProfile(config, result);
            return result;
        } finally {
            PdsJsonRowUtils.closeCache();
        }
    }

    // ========================================================================
    // 单 target 解析：分发到扩展插件 / 业务对象 / 附件
    // ========================================================================

    private static void resolveOneTarget(DynamicObject config, DynamicObject entry, DynamicObject billObj, IFormView view, PdsDataSourceResult result) {
        // Rows missing a type or key are skipped without a warning, so they never show up in the
        // result.
        String targetType = entry.getString("targettype");
        String targetKey = entry.getString("targetkey");
        if (StringUtils.isBlank(targetType) || StringUtils.isBlank(targetKey)) {
            return;
        }
        // A positive plugin id only affects the source label for attachment targets; the
        // attachment rows themselves come from PdsAttachSourceResolver.
        Long pluginId = getExtPluginId(entry);
        String srcBizObj = entry.getString("srcbizobject.number");
        // This runs before the try, so an exception from condition parsing or JSON mapping is not
        // recorded as a warning and leaves the caller's loop.
        PreFilters pre = preResolveFilters(entry, billObj, srcBizObj);
        try {
            // 附件目标（targettype=2）写入 addAttachData，其余目标写入 addEntryData
            if ("2".equals(targetType)) {
                List<Map<String, Object>> rows = resolveAttachData(config, entry, billObj, pre);
                // The label comes from configuration, not from which code produced the rows. For
                // example, 4 rows plus a plugin id of 12 gives PLUGIN, and no rows gives NONE.
                PdsDataSourceResult.Source attachSelected = PdsDataSourceResult.Source.NONE;
                if (rows != null && !rows.isEmpty()) {
                    attachSelected = (pluginId != null && pluginId > 0)
                            ? PdsDataSourceResult.Source.PLUGIN
                            : PdsDataSourceResult.Source.BIZOBJECT;
                }
                result.addAttachData(targetKey, rows, attachSelected);
            } else {
                ResolvedEntry resolved = resolveEntryData(
                        config, entry, billObj, view, srcBizObj, pre);
                // Called even when no rows were found, with source NONE, so the key is always
                // registered for a resolved entity target.
                result.addEntryData(targetKey, resolved.rows, resolved.source);
                // 字段映射一并归集到结果
                result.setFieldMaps(targetKey, pre.fieldMaps);
                result.setBasedataEntities(targetKey, pre.basedataEntities);
                result.setSrcFieldTypes(targetKey, pre.srcFieldTypes);
                result.setComboCaptions(targetKey, pre.comboCaptions);
            }
        } catch (RuntimeException ex) {
            // The warning stores the exception under the target key, so callers can see which
            // target failed while the other targets keep their data.
            LOGGER.error("[PdsDataSource] resolve target fail, target={}", targetKey, ex);
            result.warn(targetKey, ex);
        }
    }

    // ========================================================================
    // 读取配置：按主单据 + 匹配条件命中方案
    // ========================================================================

    /**
     * 按主单据命中数据源方案。
     *
     * <p>有业务对象时先按方案过滤条件取首个命中方案；未命中或无业务对象时，
     * 回退到按主单据标识查启用且已审核的配置（{@link #loadEnabledConfigSimple}）。</p>
     */
    private static DynamicObject loadEnabledConfig(String mainBill, DynamicObject billObj) {
        if (StringUtils.isBlank(mainBill)) {
            return null;
        }
        // 第一层：按方案过滤条件匹配业务对象
        if (billObj != null) {
            // An output argument of the scheme lookup that is not read again here.
            Map<String, Object> paramMap = new HashMap<>(2);
            long schemeId = SchemeFilterUtils.getFirstSchemeIdByBizObject(
                    mainBill, billObj, "pds_datasource", "pds_datasource_filter", paramMap);
            // A positive id means that a scheme's filter matched the bill object. A configuration
            // that cannot be loaded by that id falls through to the plain lookup.
            if (schemeId > 0L) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                        Long.valueOf(schemeId), "pds_datasource");
                if (obj != null) {
                    return obj;
                }
            }
        }
        // 第二层：兜底按主单据标识查配置
        return loadEnabledConfigSimple(mainBill);
    }

    /**
     * 仅按 {@code mainobject.number} + enable + 已审核查首条，<b>不</b>做业务对象匹配条件过滤。
     */
    private static DynamicObject loadEnabledConfigSimple(String mainBill) {
        if (StringUtils.isBlank(mainBill)) {
            return null;
        }
        // The three conditions are combined for one query. If several configurations pass them, no
        // ordering is given, so which one loadSingle returns is left to the query.
        QFilter[] filters = new QFilter[]{
                new QFilter("mainobject.number", "=", mainBill),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()),
        };
        // Only CONFIG_SELECT_FIELDS are loaded on this path, while the scheme path above loads the
        // full object by id.
        return BusinessDataServiceHelper.loadSingle(
                "pds_datasource", CONFIG_SELECT_FIELDS, filters);
    }

    /**
     * Detail fields carry the entryentity prefix so that the collection comes back with every
     * column read later. Reference fields such as srcbizobject and extplugin let callers read
     * paths like srcbizobject.number and extplugin id.
     */
    private static String buildConfigSelectFields() {
        String p = "entryentity.";
        return String.join(",",
                "id", "number", "name", "bizobject", "sourceclassid",
                "entrytype",
                "entryentity",
                p + "targettype",
                p + "targetkey",
                p + "valuetype",
                p + "srcbizobject",
                p + "bizentrykey",
                p + "sourcekey",
                p + "mainkey",
                p + "orderby",
                p + "condition",
                p + "extplugin",
                p + "extparam",
                p + "match_json",
                p + "field_json",
                p + "attach_json");
    }

    // ========================================================================
    // 实体类目标：扩展插件 / 业务对象 / 插件无数据时回退业务对象
    // ========================================================================

    /** 返回结果 + 实际数据源。 */
    private static final class ResolvedEntry {
        /**
         * Never null after construction; an empty list stands for "nothing found".
         */
        final List<DynamicObject> rows;
        final PdsDataSourceResult.Source source;

        ResolvedEntry(List<DynamicObject> rows, PdsDataSourceResult.Source source) {
            // Null inputs are replaced here, so callers can pass rows and source straight to the
            // result without checks.
            this.rows = rows == null ? Collections.emptyList() : rows;
            this.source = source == null ? PdsDataSourceResult.Source.NONE : source;
        }
    }

    /**
     * Tries the plugin first, then the source entity query, then gives up with NONE. A plugin that
     * returns no rows still falls back, so a plugin id of 5 that returns nothing with a source
     * entity set yields the query's rows and the label BIZOBJECT.
     */
    private static ResolvedEntry resolveEntryData(DynamicObject config, DynamicObject entry, DynamicObject billObj, IFormView view, String srcBizObj, PreFilters pre) {
        Long pluginId = getExtPluginId(entry);
        if (pluginId != null && pluginId > 0) {
            List<DynamicObject> rows = tryPluginFetch(pluginId, config, entry, billObj, view, pre);
            if (rows != null && !rows.isEmpty()) {
                return new ResolvedEntry(rows, PdsDataSourceResult.Source.PLUGIN);
            }
            // 扩展插件返回空时回退业务对象
        }
        if (StringUtils.isBlank(srcBizObj)) {
            return new ResolvedEntry(Collections.emptyList(), PdsDataSourceResult.Source.NONE);
        }
        List<DynamicObject> rows = queryByBizObject(entry, billObj, srcBizObj, pre);
        PdsDataSourceResult.Source src = (rows != null && !rows.isEmpty())
                ? PdsDataSourceResult.Source.BIZOBJECT
                : PdsDataSourceResult.Source.NONE;
        return new ResolvedEntry(rows, src);
    }

    /**
     * The caller has already checked that the id is non-null and positive before it is unboxed
     * here.
     */
    private static List<DynamicObject> tryPluginFetch(long pluginId, DynamicObject config, DynamicObject entry, DynamicObject billObj, IFormView view, PreFilters pre) {
        try {
            IPdsDataSourcePlugin plugin = loadPluginById(pluginId);
            if (plugin == null) {
                return Collections.emptyList();
            }
            PdsDataSourceContext context = buildContext(config, entry, billObj, view, pre);
            List<DynamicObject> rows = plugin.fetchData(context);
            // A null result from the plugin becomes an empty list, which tells resolveEntryData to
            // fall back to the source query.
            return rows == null ? Collections.emptyList() : rows;
        } catch (RuntimeException ex) {
            // Loading, context and fetch failures are all logged and become an empty list, so a
            // broken plugin leads to the business object fallback instead of a warning.
            LOGGER.error("[PdsDataSource] plugin fetch fail, pluginId={}", pluginId, ex);
            return Collections.emptyList();
        }
    }

    /**
     * 按业务对象 + 匹配条件拉取数据。
     *
     * <p>过滤条件由主键关联（sourcekey = 主单据 mainkey 的值）、{@code condition} 通用条件与
     * {@code match_json} 匹配条件组成，不额外追加其它过滤；均未配置时取源单全部数据。</p>
     *
     * <p>select 字段取字段映射的源字段与匹配取值字段；两者都为空时取实体全部字段。
     * 配置了 {@code bizentrykey} 时由 {@link #tryExpandEntryRows} 展开为分录行。</p>
     */
    private static List<DynamicObject> queryByBizObject(DynamicObject entry, DynamicObject billObj, String srcBizObj, PreFilters pre) {
        Map<String, String> fieldMaps = pre.fieldMaps;
        List<QFilter> filters = new ArrayList<>(4);
        MainEntityType srcEntityType = pre.srcEntityType;
        String sourceKey = entry.getString("sourcekey");
        String mainKey = entry.getString("mainkey");
        // The key filter is added only when both key names are set and the bill yields a non-null
        // value. Otherwise the query is not bound to the current record.
        if (StringUtils.isNotBlank(sourceKey) && StringUtils.isNotBlank(mainKey)) {
            Object mainValue = PdsJsonRowUtils.safeGet(billObj, mainKey);
            if (mainValue != null) {
                // 按源字段类型调整过滤值
                Object filterValue = PdsQueryBuilder.adaptFilterValue(mainValue, srcEntityType, sourceKey);
                // The bill's value is converted with the source field's metadata first, so the
                // equality filter compares like types.
                filters.add(new QFilter(sourceKey, "=", filterValue));
            }
        }
        if (pre.commonFilter != null) {
            filters.add(pre.commonFilter);
        }
        if (!pre.matchFilters.isEmpty()) {
            filters.addAll(pre.matchFilters);
        }
        // 匹配条件引用的取值字段并入 select 集合
        Set<String> selectSet = new LinkedHashSet<>(fieldMaps.values());
        // The match value fields are added because rows must carry them to evaluate match
        // conditions. The LinkedHashSet drops duplicates shared with the mappings and keeps
        // first-seen order.
        selectSet.addAll(collectMatchValueFields(entry));
        String selectProps;
        // Empty only when there are no mapped source fields and no enabled match value fields.
        if (selectSet.isEmpty()) {
            // 映射为空兜底：取实体全部字段
            selectProps = PdsQueryBuilder.buildAllFieldsSelect(srcEntityType);
        } else {
            selectProps = PdsQueryBuilder.buildSelectProperties(selectSet, srcEntityType, pre.srcFieldTypes);
        }
        // A null filter array means the query runs unrestricted over the source entity.
        QFilter[] qf = filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
        // The sort comes from the detail's orderby reference and is applied to the id query.
        String orderByStr = PdsOrderByUtils.getOrderByStringFromRef(
                entry.getDynamicObject("orderby"));
        try {
            List<DynamicObject> rows = queryAsList(srcBizObj, selectProps, qf, orderByStr);
            return tryExpandEntryRows(rows, pre);
        } catch (RuntimeException ex) {
            // Only errors whose message names a missing property are wrapped in a localized
            // KDException that carries the original message. Every other runtime error is rethrown
            // unchanged.
            if (ex.getMessage() != null && ex.getMessage().contains("NoSuchPropertyException")) {
                String title = ResManager.loadKDString("数据加载异常，请查看详情。",
                        "PdsDataSourceExecutor_0", "scm-pds-common");
                throw new KDException(new ErrorCode("pds_datasource_query_error", title),
                        new Object[]{ex.getMessage()});
            }
            throw ex;
        }
    }

    /**
     * 先按条件（可带排序）查询 id，再按 id 批量加载完整对象，并保持查询得到的顺序。
     */
    private static List<DynamicObject> queryAsList(String entity, String selectProps, QFilter[] qf, String orderByStr) {
        // Only ids are queried. The order clause is passed only when it is non-blank.
        DynamicObjectCollection idRows = StringUtils.isBlank(orderByStr)
                ? QueryServiceHelper.query(entity, "id", qf)
                : QueryServiceHelper.query(entity, "id", qf, orderByStr);
        if (idRows == null || idRows.isEmpty()) {
            return Collections.emptyList();
        }
        Object[] ids = new Object[idRows.size()];
        for (int i = 0; i < idRows.size(); i++) {
            ids[i] = idRows.get(i).get("id");
        }
        // Full objects are loaded in one batch using the entity's metadata. The returned array
        // order is not relied on.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(
                ids, EntityMetadataCache.getDataEntityType(entity));
        if (loaded == null || loaded.length == 0) {
            return Collections.emptyList();
        }
        // Keyed by primary key value, so the lookup below depends on the queried id and the loaded
        // pk having equal types.
        Map<Object, DynamicObject> idMap = new HashMap<>(loaded.length);
        for (DynamicObject obj : loaded) {
            if (obj != null) {
                idMap.put(obj.getPkValue(), obj);
            }
        }
        // Rebuilt in query order. For ids [7,3,9], objects loaded as [3,7,9] come out as [7,3,9];
        // an id with no loaded object is dropped.
        List<DynamicObject> sorted = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject obj = idMap.get(id);
            if (obj != null) {
                sorted.add(obj);
            }
        }
        return sorted;
    }

    /**
     * 配置了 {@code bizentrykey} 时把主对象行展开为分录行。
     * <ul>
     *   <li>rows 空 / 未配置分录 → 原样返回</li>
     *   <li>首行读不到分录集合或分录为空 → 原样返回</li>
     *   <li>否则返回所有行的分录行；读不到分录或分录为空的行被跳过</li>
     * </ul>
     */
    private static List<DynamicObject> tryExpandEntryRows(List<DynamicObject> rows, PreFilters pre) {
        // Without an entry key there is nothing to expand, so the header rows are returned as
        // loaded.
        if (rows == null || rows.isEmpty() || pre == null
                || pre.bizEntryKey == null || pre.bizEntryKey.isEmpty()) {
            return rows;
        }
        String prefix = pre.bizEntryKey;
        // 以首行分录集合探测
        DynamicObject sampleRow = rows.get(0);
        DynamicObjectCollection sampleEntries;
        try {
            // The first row's collection decides whether expansion happens at all. If it is
            // missing, the header rows are kept even if later rows have entries.
            sampleEntries = sampleRow.getDynamicObjectCollection(prefix);
        } catch (RuntimeException ex) {
            return rows;
        }
        if (sampleEntries == null || sampleEntries.isEmpty()) {
            return rows;
        }
        List<DynamicObject> out = new ArrayList<>();
        // Two rows holding 3 and 2 entry rows give 5 entry rows. A row whose collection cannot be
        // read or is empty adds nothing.
        for (DynamicObject row : rows) {
            DynamicObjectCollection entries;
            try {
                entries = row.getDynamicObjectCollection(prefix);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (entries != null && !entries.isEmpty()) {
                out.addAll(entries);
            }
        }
        return out;
    }

    /**
     * 收集 match_json 各启用行中的 valuefield，加入 select 集合。
     */
    private static Set<String> collectMatchValueFields(DynamicObject entry) {
        // No match rows gives an empty set, so only the field mappings shape the select.
        List<Map<String, Object>> rows = PdsJsonRowUtils.parseJsonRows(entry, "match_json");
        if (rows.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new LinkedHashSet<>(rows.size());
        for (Map<String, Object> row : rows) {
            // Disabled match rows do not add their value field.
            if (!PdsJsonRowUtils.mapBool(row, "matchenable")) {
                continue;
            }
            String v = PdsJsonRowUtils.mapStr(row, "valuefield");
            if (StringUtils.isNotBlank(v)) {
                set.add(v);
            }
        }
        return set;
    }

    /** 附件目标：构建 context 后交给 {@link PdsAttachSourceResolver} 解析。 */
    private static List<Map<String, Object>> resolveAttachData(DynamicObject config, DynamicObject entry, DynamicObject billObj, PreFilters pre) {
        // Attachment resolution gets no form view. The other context fields are filled the same
        // way as for plugin fetches.
        PdsDataSourceContext ctx = buildContext(config, entry, billObj, null, pre);
        return PdsAttachSourceResolver.resolve(ctx);
    }

    /**
     * 按扩展插件 id 实例化引擎接口对象。
     *
     * <ul>
     *   <li>实例实现 {@link IPdsDataSourcePlugin} → 直接返回</li>
     *   <li>实例实现 {@link IPdsMobDataHandler} → 用 {@link LegacyMobHandlerAdapter} 适配</li>
     * </ul>
     *
     * @param pluginId 扩展插件 {@code pds_extplugin} 主键
     * @return 引擎接口对象；插件未配置 / 实例化失败 / 类型不匹配均返回 {@code null}
     */
    private static IPdsDataSourcePlugin loadPluginById(long pluginId) {
        // Both the new plugin interface and the legacy mobile handler are accepted. Any other
        // instance, or null, ends as null and the plugin path yields no rows.
        Object inst = loadPluginInstanceById(pluginId);
        if (inst instanceof IPdsDataSourcePlugin) {
            return (IPdsDataSourcePlugin) inst;
        }
        // The legacy interface is checked second, so an instance that implements both interfaces
        // is used directly.
        if (inst instanceof IPdsMobDataHandler) {
            return new LegacyMobHandlerAdapter((IPdsMobDataHandler) inst);
        }
        return null;
    }

    /**
     * 按扩展插件 id 返回 {@link IPdsAttachHandler}；实例未实现该接口时返回 {@code null}。
     */
    static IPdsAttachHandler loadAttachHandlerById(long pluginId) {
        // Shares instance loading with loadPluginById, so the same pds_extplugin row can serve
        // data or attachments depending on which interfaces its class implements.
        Object inst = loadPluginInstanceById(pluginId);
        if (inst instanceof IPdsAttachHandler) {
            return (IPdsAttachHandler) inst;
        }
        return null;
    }

    /**
     * 读取扩展插件配置并按插件类名通过 {@link ExtPluginFactory} 实例化；执行器与附件解析器共用。
     * 配置缺失、类名为空或实例化失败时返回 {@code null}。
     */
    private static Object loadPluginInstanceById(long pluginId) {
        // The row is read through the cache by primary key, and its pluginname column holds the
        // class name to instantiate.
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(pluginId, "pds_extplugin");
        if (row == null) {
            return null;
        }
        String cls = row.getString("pluginname");
        if (StringUtils.isBlank(cls)) {
            return null;
        }
        try {
            // Instantiation failures are swallowed without logging, so they look the same as a
            // missing configuration to callers.
            return ExtPluginFactory.getInstance().getExtPluginInstanceSingle(cls);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // ========================================================================
    // 上下文构建
    // ========================================================================

    private static PdsDataSourceContext buildContext(DynamicObject config, DynamicObject entry, DynamicObject billObj, IFormView view, PreFilters pre) {
        // Called once per fetch with a fresh context, so plugins do not see state left over from
        // other targets.
        PdsDataSourceContext ctx = new PdsDataSourceContext();
        ctx.setConfig(config);
        ctx.setTargetEntry(entry);
        ctx.setBillObj(billObj);
        ctx.setView(view);
        // The main entity comes from the configuration's bizobject reference, not from the
        // mainBill string the caller passed in.
        ctx.setMainBill(config.getString("bizobject.number"));
        ctx.setTargetEntryKey(entry.getString("targetkey"));
        ctx.setTargetType(entry.getString("targettype"));
        ctx.setSrcBizObject(entry.getString("srcbizobject.number"));
        ctx.setSrcEntryKey(entry.getString("bizentrykey"));
        ctx.setSourceKey(entry.getString("sourcekey"));
        ctx.setMainKey(entry.getString("mainkey"));
        // The filters parsed in pre-resolution are handed over as they are, so plugins and the
        // attachment resolver see the same conditions as the source query.
        ctx.setCommonFilter(pre.commonFilter);
        ctx.setMatchFilters(pre.matchFilters);
        ctx.setFieldMaps(pre.fieldMaps);
        ctx.setParamJson(entry.getString("extparam"));
        return ctx;
    }

    private static PreFilters preResolveFilters(DynamicObject entry, DynamicObject billObj, String srcBizObj) {
        // The metadata stays null when no source entity is set or the lookup throws. Later
        // builders receive that null as is.
        MainEntityType t = null;
        try {
            if (StringUtils.isNotBlank(srcBizObj)) {
                t = EntityMetadataCache.getDataEntityType(srcBizObj);
            }
        } catch (RuntimeException ignored) {
            // 元数据取不到时 t 保持 null
        }
        // The common condition text is parsed against the source entity number.
        QFilter cf = PdsMatchFilterParser.parseCommonFilter(
                entry.getString("condition"), srcBizObj);
        // Match filters draw their values from the bill object, so they differ from record to
        // record.
        List<QFilter> mf = PdsMatchFilterParser.buildMatchFilters(entry, billObj);
        List<Map<String, Object>> rows = PdsJsonRowUtils.parseJsonRows(entry, "field_json");
        String bizEntryKey = entry.getString("bizentrykey");
        // All three maps read the same parsed field_json rows and the same entry key, so their
        // source-field keys are stripped in the same way.
        Map<String, String> fm = buildFieldMaps(rows, bizEntryKey);
        Map<String, String> bem = buildBasedataEntities(rows, bizEntryKey);
        Map<String, String> sft = buildSrcFieldTypes(rows, bizEntryKey);
        // 基于实体元数据预解析映射源字段的下拉值显示名
        Map<String, Map<String, String>> ccap = PdsComboCaptionResolver.buildCaptions(
                t, fm.values());
        return new PreFilters(t, cf, mf, fm, bem, sft, ccap, bizEntryKey);
    }

    /**
     * Holds everything parsed once per detail row, so the query, plugin context and result
     * metadata all share it.
     */
    private static final class PreFilters {
        final MainEntityType srcEntityType;
        final QFilter commonFilter;
        final List<QFilter> matchFilters;
        final Map<String, String> fieldMaps;
        /** sourceField → 基础资料实体 number。 */
        final Map<String, String> basedataEntities;
        /** sourceField → 源字段类型标识。 */
        final Map<String, String> srcFieldTypes;
        /** 下拉源字段的值 → 显示名表。 */
        final Map<String, Map<String, String>> comboCaptions;
        final String bizEntryKey;

        PreFilters(MainEntityType srcEntityType, QFilter commonFilter, List<QFilter> matchFilters, Map<String, String> fieldMaps, Map<String, String> basedataEntities, Map<String, String> srcFieldTypes, Map<String, Map<String, String>> comboCaptions, String bizEntryKey) {
            this.srcEntityType = srcEntityType;
            this.commonFilter = commonFilter;
            // The lists and maps are never null after construction. srcEntityType, commonFilter
            // and bizEntryKey may still be null.
            this.matchFilters = matchFilters == null ? Collections.emptyList() : matchFilters;
            this.fieldMaps = fieldMaps == null ? Collections.emptyMap() : fieldMaps;
            this.basedataEntities = basedataEntities == null ? Collections.emptyMap() : basedataEntities;
            this.srcFieldTypes = srcFieldTypes == null ? Collections.emptyMap() : srcFieldTypes;
            this.comboCaptions = comboCaptions == null ? Collections.emptyMap() : comboCaptions;
            this.bizEntryKey = bizEntryKey;
        }
    }

    /**
     * 构造 {@code targetField → sourceField} 映射表。
     *
     * <ul>
     *   <li>targetfield 为空时取 sourcefield 的最后一段</li>
     *   <li>配置了 {@code bizEntryKey} 时，目标字段与源字段的「{@code bizEntryKey.}」前缀被剥去</li>
     * </ul>
     */
    private static Map<String, String> buildFieldMaps(List<Map<String, Object>> rows, String bizEntryKey) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // With entry key "entry" the prefix is "entry."; a blank key leaves paths unchanged.
        String entryPrefix = (bizEntryKey == null || bizEntryKey.isEmpty()) ? null : bizEntryKey + ".";
        Map<String, String> map = new HashMap<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (!PdsJsonRowUtils.isRowVisible(row)) {
                continue;
            }
            String t = PdsJsonRowUtils.mapStr(row, "targetfield");
            String s = PdsJsonRowUtils.mapStr(row, "sourcefield");
            if (StringUtils.isBlank(s)) {
                continue;
            }
            // A missing target name falls back to the last source segment, so "material.number"
            // maps under "number".
            if (StringUtils.isBlank(t)) {
                t = lastFieldSegment(s);
            }
            // With prefix "entry.", source "entry.material.number" and a blank target give the
            // pair "number" to "material.number".
            if (entryPrefix != null && t != null) {
                if (t.startsWith(entryPrefix)) {
                    t = t.substring(entryPrefix.length());
                }
                if (s.startsWith(entryPrefix)) {
                    s = s.substring(entryPrefix.length());
                }
            }
            // A later row with the same target field overwrites the earlier one. Rows with a blank
            // source or hidden by isRowVisible are left out.
            map.put(t, s);
        }
        return map;
    }

    /** 取字段路径的最后一段（无点号或点号在首位时返回原值）。 */
    private static String lastFieldSegment(String fieldPath) {
        // Null and empty inputs are returned as they are.
        if (fieldPath == null || fieldPath.isEmpty()) {
            return fieldPath;
        }
        int lastDot = fieldPath.lastIndexOf('.');
        // "a.b.c" gives "c", "abc" stays "abc", and ".x" stays ".x" because a dot at index 0 is
        // not treated as a separator.
        return lastDot > 0 ? fieldPath.substring(lastDot + 1) : fieldPath;
    }

    /**
     * 返回 {@code sourceField → 基础资料实体 number} 映射；只收纳配置了 basedataentity 的字段。
     */
    private static Map<String, String> buildBasedataEntities(List<Map<String, Object>> rows,
                                                             String bizEntryKey) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        String entryPrefix = (bizEntryKey == null || bizEntryKey.isEmpty()) ? null : bizEntryKey + ".";
        Map<String, String> map = new HashMap<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (!PdsJsonRowUtils.isRowVisible(row)) {
                continue;
            }
            String s = PdsJsonRowUtils.mapStr(row, "sourcefield");
            String be = PdsJsonRowUtils.mapStr(row, "basedataentity");
            if (StringUtils.isBlank(s) || StringUtils.isBlank(be)) {
                continue;
            }
            // Stripped like buildFieldMaps, so these keys line up with the values of the field
            // map.
            if (entryPrefix != null && s.startsWith(entryPrefix)) {
                s = s.substring(entryPrefix.length());
            }
            // The entity number is trimmed; a later row for the same source field wins.
            map.put(s, be.trim());
        }
        return map;
    }

    /**
     * 返回 {@code sourceField → 源字段类型标识} 映射；只收纳配置了 srcfieldtype 的字段。
     */
    private static Map<String, String> buildSrcFieldTypes(List<Map<String, Object>> rows, String bizEntryKey) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        String entryPrefix = (bizEntryKey == null || bizEntryKey.isEmpty()) ? null : bizEntryKey + ".";
        Map<String, String> map = new HashMap<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (!PdsJsonRowUtils.isRowVisible(row)) {
                continue;
            }
            String s = PdsJsonRowUtils.mapStr(row, "sourcefield");
            String sft = PdsJsonRowUtils.mapStr(row, "srcfieldtype");
            if (StringUtils.isBlank(s) || StringUtils.isBlank(sft)) {
                continue;
            }
            if (entryPrefix != null && s.startsWith(entryPrefix)) {
                s = s.substring(entryPrefix.length());
            }
            // The same stripping and last-wins rule as for base data entities apply to the type
            // identifiers.
            map.put(s, sft.trim());
        }
        return map;
    }

    /** 由 entry 的 extplugin 引用取 id；未配置返回 null。 */
    static Long getExtPluginId(DynamicObject entry) {
        // Callers treat both null and non-positive ids as "no plugin".
        DynamicObject ref = entry.getDynamicObject("extplugin");
        return ref == null ? null : ref.getLong("id");
    }

    /**
     * 写入配置的 entrytype；entrytype 为 "3" 时按各明细的 field_json 归集动态列到 {@code result}。
     */
    private static void fillDynProfile(DynamicObject config, PdsDataSourceResult result) {
        if (config == null || result == null) {
            return;
        }
        // The entry type is set whenever it is non-blank, even when no dynamic columns follow.
        String entryType = config.getString("entrytype");
        if (StringUtils.isNotBlank(entryType)) {
            result.setEntryType(entryType);
        }
        // Only entry type "3" builds dynamic columns. For any other type the result carries just
        // the entry type.
        if (!"3".equals(entryType)) {
            return;
        }
        DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (DynamicObject entry : entries) {
            // 动态列按明细的 targetkey 分组
            String targetKey = entry.getString("targetkey");
            String bizEntryKey = entry.getString("bizentrykey");
            // Each detail row has its own entry prefix, so column keys are stripped per target.
            String entryPrefix = (bizEntryKey == null || bizEntryKey.isEmpty()) ? null : bizEntryKey + ".";
            List<Map<String, Object>> rows = PdsJsonRowUtils.parseJsonRows(entry, "field_json");
            if (rows.isEmpty()) {
                continue;
            }
            for (Map<String, Object> row : rows) {
                if (!PdsJsonRowUtils.isRowVisible(row)) {
                    continue;
                }
                // 动态列键 = targetfield；为空时取 sourcefield 的最后一段
                String colKey = PdsJsonRowUtils.mapStr(row, "targetfield");
                if (StringUtils.isBlank(colKey)) {
                    // A column key is derived the same way as in buildFieldMaps, so column keys
                    // match the keys of that target's field map.
                    colKey = lastFieldSegment(PdsJsonRowUtils.mapStr(row, "sourcefield"));
                }
                if (StringUtils.isBlank(colKey)) {
                    continue;
                }
                // 剥去分录前缀
                if (entryPrefix != null && colKey.startsWith(entryPrefix)) {
                    // "entry.qty" becomes "qty" when the entry key is "entry"; keys without the
                    // prefix are kept.
                    colKey = colKey.substring(entryPrefix.length());
                }
                String colName = PdsJsonRowUtils.mapLocaleStr(row, "colname");
                int colWidth = PdsJsonRowUtils.mapInt(row, "colwidth");
                String dataType = PdsJsonRowUtils.mapStr(row, "datatype");
                // Columns are added in field_json order for each target key. Hidden rows and rows
                // with no derivable key are not added.
                result.addDynColumn(targetKey, new PdsDynColumnDef(colKey, colName, colWidth, dataType));
            }
        }
    }

    // ========================================================================
    // 老 IPdsMobDataHandler → IPdsDataSourcePlugin 的运行期适配器
    // ========================================================================

    /**
     * 把老接口 {@link IPdsMobDataHandler} 适配为新接口 {@link IPdsDataSourcePlugin}。
     *
     * <p>适配路径：{@link PdsDataSourceContext} → {@link PdsMobDataContext}（含
     * {@code view / billObj / mobEntiry / qfilter}）→ 调老接口 {@code initContext + getData}
     * → 读 {@link PdsMobDataContext#getRows()}；老接口抛异常时返回空列表。</p>
     */
    private static final class LegacyMobHandlerAdapter implements IPdsDataSourcePlugin {

        private static final long serialVersionUID = 1L;

        /**
         * The wrapped handler; fetchData returns nothing when it is null.
         */
        private final IPdsMobDataHandler legacy;

        LegacyMobHandlerAdapter(IPdsMobDataHandler legacy) {
            this.legacy = legacy;
        }

        @Override
        public List<DynamicObject> fetchData(PdsDataSourceContext context) {
            // A null context or handler gives an empty list before any handler call.
            if (context == null || legacy == null) {
                return Collections.emptyList();
            }
            PdsMobDataContext mobCtx = toMobContext(context);
            try {
                // initContext must run before getData on the same context; the rows are read from
                // that context afterwards.
                legacy.initContext(mobCtx);
                legacy.getData(mobCtx);
            } catch (RuntimeException ex) {
                // Legacy failures are swallowed without logging, and the empty list makes the
                // executor fall back to the source query.
                return Collections.emptyList();
            }
            DynamicObject[] rows = mobCtx.getRows();
            if (rows == null || rows.length == 0) {
                return Collections.emptyList();
            }
            // The array is copied into a new mutable list, so callers can change it without
            // touching the legacy context's array.
            return new ArrayList<>(Arrays.asList(rows));
        }

        private static PdsMobDataContext toMobContext(PdsDataSourceContext src) {
            PdsMobDataContext dst = new PdsMobDataContext();
            dst.setView(src.getView());
            dst.setBillObj(src.getBillObj());
            // Only the view, bill object, main entity and common filter are passed on; match
            // filters and field mappings do not reach the legacy handler.
            dst.setMobEntiry(src.getMainBill());
            dst.setQfilter(src.getCommonFilter());
            return dst;
        }
    }
}
