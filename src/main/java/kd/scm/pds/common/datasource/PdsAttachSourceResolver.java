/*
 * Builds the attachment rows that one data-source target entry produces for the bill in the
 * context. resolve first asks the entry's extension plugin, if it has a positive id. When that
 * yields nothing, it reads the attach_json rules, works out the source bills (the current bill
 * itself, or bills queried by key and filters), and runs each enabled rule against each source
 * bill by its atttype. Fetched lists are cached per resolve call under form#id#key, so repeated
 * rule and bill pairs are read only once. decorate then writes the target and source metadata into
 * the maps themselves. Plugin, query and entry-field failures end as empty lists rather than
 * exceptions.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件类数据源列解析器。
 * <p>策略：</p>
 * <ol>
 *   <li>{@code extplugin} 非空 → 优先走 {@link IPdsAttachHandler} 拿用户实现结果；
 *       为空再走声明式 {@code attach_json} 解析；二者都为空时返回空集合；</li>
 *   <li>命中的每一条附件以 Map 形式返回，并附带目标与来源的扩展元信息。</li>
 * </ol>
 *
 */
@SdkPublic
public final class PdsAttachSourceResolver {

    /**
     * atttype codes in attach_json rules: "1" reads a source panel, "2" reads an attachment field
     * of a source entry; any other value yields nothing.
     */
    private static final String ATT_TYPE_PANEL = "1";
    private static final String ATT_TYPE_ENTRY_FIELD = "2";
    /**
     * Standard keys and their alias keys for the attachment pk and creation time;
     * normalizePluginAttachMaps copies an alias value under the standard name.
     */
    private static final String KEY_ATT_PK = "attPk";
    private static final String KEY_CREATE_TIME = "createTime";
    private static final String LEGACY_KEY_ATT_PK_ID = "attPkId";
    private static final String LEGACY_KEY_CREATE_DATE = "createdate";

    /**
     * Only static methods; no instances.
     */
    private PdsAttachSourceResolver() {
    }

    /**
     * 解析附件行集合。
     * 返回的每个 Map 在附件字段之外附带扩展元信息：
     * {@code targetkey}（目标分录 key）、{@code atttype}、{@code srcpanelkey}、
     * {@code srcentrykey}、{@code srcattfield}，便于写入侧重建附件。
     *
     * @param ctx 取数上下文；为 null 时返回空集合
     * @return 附件 Map 集合，可能为空集合
     */
    public static List<Map<String, Object>> resolve(PdsDataSourceContext ctx) {
        // The target entry and the bill are both needed later, so a missing context, entry or bill
        // gives an empty, mutable list.
        if (ctx == null || ctx.getTargetEntry() == null || ctx.getBillObj() == null) {
            return new ArrayList<Map<String, Object>>(0);
        }
        DynamicObject entry = ctx.getTargetEntry();
        // Resolved once here, because every returned map is stamped with this same key.
        String targetKey = resolveTargetKey(ctx, entry);
        // A null or non-positive id skips the plugin and goes straight to the declarative rules.
        Long pluginId = PdsDataSourceExecutor.getExtPluginId(entry);
        if (pluginId != null && pluginId > 0) {
            List<Map<String, Object>> rs = resolveByPlugin(pluginId, ctx);
            // An empty plugin result, including one caused by a caught exception, falls through to
            // attach_json instead of ending the call.
            if (!rs.isEmpty()) {
                // Only targetkey is added; the other metadata arguments are null, so the plugin's
                // own values for those keys stay untouched.
                return decorate(rs, targetKey, null, null, null, null);
            }
        }
        List<Map<String, Object>> attachRows = PdsJsonRowUtils.parseJsonRows(entry, PdsDataSourceConstant.F_ATTACH_JSON);
        if (attachRows.isEmpty()) {
            return new ArrayList<Map<String, Object>>(0);
        }
        // With no source bill to read from, none of the rules can produce anything.
        List<SrcRef> srcRefs = resolveSrcRefs(ctx);
        if (srcRefs.isEmpty()) {
            return new ArrayList<Map<String, Object>>(0);
        }
        // Initial capacity is rules × source bills, e.g. 2 rules and 3 bills give 6; the final
        // size is the number of attachments found.
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(attachRows.size() * srcRefs.size());
        // Passed through to entry-field extraction, which receives the main bill's id alongside
        // the source bill filter.
        long mainBillId = SrmCommonUtil.getPkValue(ctx.getBillObj());
        // Two separate caches, so a panel key and a field key that happen to share a name on the
        // same bill do not collide.
        Map<String, List<Map<String, Object>>> panelCache = new HashMap<String, List<Map<String, Object>>>(8);
        Map<String, List<Map<String, Object>>> fieldCache = new HashMap<String, List<Map<String, Object>>>(8);
        for (Map<String, Object> attRow : attachRows) {
            // A rule counts only when attachenable reads as true; other rules are skipped for
            // every source bill.
            if (!PdsJsonRowUtils.mapBool(attRow, "attachenable")) {
                continue;
            }
            for (SrcRef ref : srcRefs) {
                // Rules form the outer loop, so output is grouped by rule and, within a rule,
                // follows source bill order.
                out.addAll(resolveOne(attRow, ref, targetKey, mainBillId, panelCache, fieldCache));
            }
        }
        return out;
    }

    /**
     * 优先取上下文显式带入的 targetEntryKey；为空时回退到 PDS 分录 targetkey 字段。
     */
    private static String resolveTargetKey(PdsDataSourceContext ctx, DynamicObject entry) {
        String targetKey = ctx.getTargetEntryKey();
        // An explicit key in the context wins; a blank one falls back to the entry's targetkey
        // field.
        return StringUtils.isBlank(targetKey) ? entry.getString(PdsDataSourceConstant.F_TARGETKEY) : targetKey;
    }

    /**
     * 走扩展插件取附件，输入取源单上下文，输出附件 Map 集合。
     */
    private static List<Map<String, Object>> resolveByPlugin(long pluginId, PdsDataSourceContext ctx) {
        try {
            IPdsAttachHandler handler = PdsDataSourceExecutor.loadAttachHandlerById(pluginId);
            // No handler for this id counts as an empty result, which lets resolve use
            // attach_json.
            if (handler == null) {
                return Collections.emptyList();
            }
            DynamicObject billObj = ctx.getBillObj();
            // A missing bill is sent to the handler as bill id 0.
            long billId = billObj == null ? 0L : SrmCommonUtil.getPkValue(billObj);
            PdsAttachContext attachCtx = new PdsAttachContext();
            attachCtx.setBillId(billId);
            attachCtx.setInterfaceName(handler.getClass().getName());
            // The handler starts from an empty attachment list and returns its rows separately.
            attachCtx.setAttachments(new ArrayList<>(0));
            List<Map<String, Object>> rs = handler.getAttachments(attachCtx);
            if (rs == null || rs.isEmpty()) {
                return Collections.emptyList();
            }
            return normalizePluginAttachMaps(rs);
        } catch (RuntimeException ignore) {
            return Collections.emptyList();
        }
    }

    /**
     * 兼容插件返回的旧字段别名，统一成框架消费的标准字段名。
     */
    private static List<Map<String, Object>> normalizePluginAttachMaps(List<Map<String, Object>> rows) {
        // Rows are changed in place, so the maps must accept put; null rows are skipped here but
        // stay in the list until decorate drops them.
        for (Map<String, Object> row : rows) {
            if (row == null) {
                continue;
            }
            // The alias is copied only when the standard key is absent: {attPkId=5} gains attPk=5,
            // while {attPk=1, attPkId=2} keeps attPk=1.
            if (!row.containsKey("attPk") && row.containsKey("attPkId")) {
                row.put("attPk", row.get("attPkId"));
            }
            if (!row.containsKey("createTime") && row.containsKey("createdate")) {
                row.put("createTime", row.get("createdate"));
            }
        }
        return rows;
    }

    // ====== src 单实例引用：form + id ======

    /**
     * 解析本次要取附件的源单列表。
     * <p>兼容两种模式：</p>
     * <ol>
     *   <li>取源单与主单同对象：直接使用当前 billObj 作为唯一源单；</li>
     *   <li>取源单与主单不同对象：按 sourcekey = mainkey 值再叠加通用过滤 + 匹配过滤条件
     *       查询到源单 id 列表，与 panel/field 子规则组合后逐一获取附件。</li>
     * </ol>
     */
    private static List<SrcRef> resolveSrcRefs(PdsDataSourceContext ctx) {
        DynamicObject billObj = ctx.getBillObj();
        // The form name can be null when the bill has no entity type; the same-object branch then
        // returns nothing.
        String billForm = billObj.getDataEntityType() == null ? null : billObj.getDataEntityType().getName();
        long billPk = SrmCommonUtil.getPkValue(billObj);
        // A blank source object, or one equal to the main bill or to this bill's form, means
        // attachments come from the current bill alone.
        if (isSameAsMain(ctx.getSrcBizObject(), ctx.getMainBill(), billForm)) {
            // Without a form name or a non-zero pk there is nothing to look attachments up by.
            if (StringUtils.isBlank(billForm) || billPk == 0L) {
                return Collections.emptyList();
            }
            return Collections.singletonList(new SrcRef(billForm, billPk));
        }
        List<QFilter> filters = buildSrcFilters(ctx, billObj);
        // With no filter at all the query would not be narrowed to this bill, so no source bills
        // are returned instead.
        if (filters.isEmpty()) {
            return Collections.emptyList();
        }
        return querySrcRefs(ctx.getSrcBizObject(), filters);
    }

    /**
     * 判断源单是否与主单同对象。
     */
    private static boolean isSameAsMain(String srcBizObj, String mainBill, String billForm) {
        // A blank source object counts as the same object, so the default reads from the bill
        // itself.
        return StringUtils.isBlank(srcBizObj) || srcBizObj.equals(mainBill) || srcBizObj.equals(billForm);
    }

    /**
     * 构造查询源单 id 所需的过滤条件列表。
     */
    private static List<QFilter> buildSrcFilters(PdsDataSourceContext ctx, DynamicObject billObj) {
        List<QFilter> filters = new ArrayList<QFilter>(4);
        String sourceKey = ctx.getSourceKey();
        String mainKey = ctx.getMainKey();
        // Links source to main only when both keys are set and the main value is non-null, e.g.
        // sourcekey srcbillid with the main bill's value 1001 gives srcbillid = 1001.
        if (StringUtils.isNotBlank(sourceKey) && StringUtils.isNotBlank(mainKey)) {
            Object mainValue = PdsJsonRowUtils.safeGet(billObj, mainKey);
            if (mainValue != null) {
                filters.add(new QFilter(sourceKey, "=", mainValue));
            }
        }
        // The common filter and all match filters are added after the key filter and handed to the
        // query together.
        if (ctx.getCommonFilter() != null) {
            filters.add(ctx.getCommonFilter());
        }
        if (ctx.getMatchFilters() != null && !ctx.getMatchFilters().isEmpty()) {
            filters.addAll(ctx.getMatchFilters());
        }
        return filters;
    }

    /**
     * 按条件查出源单 id 列表。
     */
    private static List<SrcRef> querySrcRefs(String srcBizObj, List<QFilter> filters) {
        try {
            // Only the id column is selected; the rules fetch attachments per bill later.
            DynamicObjectCollection rows = QueryServiceHelper.query(srcBizObj, PdsDataSourceConstant.F_ID,
                    filters.toArray(new QFilter[0]));
            if (rows == null || rows.isEmpty()) {
                return Collections.emptyList();
            }
            List<SrcRef> refs = new ArrayList<SrcRef>(rows.size());
            for (DynamicObject row : rows) {
                long srcId = row.getLong(PdsDataSourceConstant.F_ID);
                // Rows with id 0 are dropped, since no attachments can be looked up for them.
                if (srcId != 0L) {
                    refs.add(new SrcRef(srcBizObj, srcId));
                }
            }
            return refs;
        } catch (RuntimeException ignore) {
            return Collections.emptyList();
        }
    }

    // ====== 单条附件规则执行 ======

    /**
     * 单条附件规则 + 单实例解析。atttype=1 走 srcpanelkey；atttype=2 走 srcentrykey + srcattfield；
     * 其他类型返回空集合。
     */
    private static List<Map<String, Object>> resolveOne(Map<String, Object> attRow, SrcRef ref,
                                                        String targetKey, long mainBillId,
                                                        Map<String, List<Map<String, Object>>> panelCache,
                                                        Map<String, List<Map<String, Object>>> fieldCache) {
        // The rule's atttype picks the reader; each reader checks its own required key.
        String atttype = PdsJsonRowUtils.mapStr(attRow, PdsDataSourceConstant.FLD_ATTACH_TYPE);
        if (ATT_TYPE_PANEL.equals(atttype)) {
            return resolvePanelAttach(attRow, ref, targetKey, panelCache);
        }
        if (ATT_TYPE_ENTRY_FIELD.equals(atttype)) {
            return resolveEntryFieldAttach(attRow, ref, targetKey, mainBillId, fieldCache);
        }
        return Collections.emptyList();
    }

    /**
     * 类型1：从源单 srcpanelkey 面板取附件。
     */
    private static List<Map<String, Object>> resolvePanelAttach(Map<String, Object> attRow, SrcRef ref,
                                                                String targetKey,
                                                                Map<String, List<Map<String, Object>>> panelCache) {
        String panelKey = PdsJsonRowUtils.mapStr(attRow, PdsDataSourceConstant.FLD_SRCPANELKEY);
        // A rule without a panel key cannot read anything.
        if (StringUtils.isBlank(panelKey)) {
            return Collections.emptyList();
        }
        // Example key: form pur_x, id 12, panel attpanel gives pur_x#12#attpanel.
        String cacheKey = ref.form + '#' + ref.id + '#' + panelKey;
        List<Map<String, Object>> raw = panelCache.get(cacheKey);
        if (raw == null) {
            // The pk is passed as the decimal string of the source id.
            raw = safeGetAttachments(ref.form, String.valueOf(ref.id), panelKey);
            // Empty results are cached too, because safeGetAttachments never returns null; a
            // repeat lookup does not read again.
            panelCache.put(cacheKey, raw);
        }
        // Panel rows get the panel key but no entry or field metadata.
        return decorate(raw, targetKey, ATT_TYPE_PANEL, panelKey, null, null);
    }

    /**
     * 类型2：按源单 srcentrykey + srcattfield 取源单分录字段附件。
     */
    private static List<Map<String, Object>> resolveEntryFieldAttach(Map<String, Object> attRow, SrcRef ref,
                                                                     String targetKey, long mainBillId,
                                                                     Map<String, List<Map<String, Object>>> fieldCache) {
        String entryKey = PdsJsonRowUtils.mapStr(attRow, PdsDataSourceConstant.FLD_SRCENTRYKEY);
        String attField = PdsJsonRowUtils.mapStr(attRow, PdsDataSourceConstant.FLD_SRCATTFIELD);
        // Only the field key is required; the entry key is just copied onto the results and is not
        // part of the cache key.
        if (StringUtils.isBlank(attField)) {
            return Collections.emptyList();
        }
        // Rules naming the same field on the same bill share one extraction, even if their entry
        // keys differ.
        String cacheKey = ref.form + '#' + ref.id + '#' + attField;
        List<Map<String, Object>> raw = fieldCache.get(cacheKey);
        if (raw == null) {
            raw = extractFieldAttachments(ref, attField, mainBillId);
            fieldCache.put(cacheKey, raw);
        }
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        // Extracted rows go through the same alias mapping as plugin rows before the entry and
        // field keys are stamped.
        return decorate(normalizePluginAttachMaps(raw), targetKey, ATT_TYPE_ENTRY_FIELD,
                null, entryKey, attField);
    }

    /**
     * 用 {@code id = ref.id} 过滤拿当前源单数据，再调 AttachmentUtils 抽取分录字段附件。
     */
    private static List<Map<String, Object>> extractFieldAttachments(SrcRef ref, String attField, long mainBillId) {
        try {
            // Limits the extraction to this one source bill.
            QFilter idFilter = new QFilter(PdsDataSourceConstant.F_ID, "=", ref.id);
            List<Map<String, Object>> raw = AttachmentUtils.getEntryAttachments(
                    ref.form, idFilter, attField, mainBillId);
            // A null result or a runtime failure both become an empty list, which is also what
            // gets cached.
            return raw == null ? Collections.<Map<String, Object>>emptyList() : raw;
        } catch (RuntimeException ignore) {
            return Collections.emptyList();
        }
    }

    /**
     * 调用 AttachmentServiceHelper.getAttachments，返回 null 时转为空集合。
     */
    private static List<Map<String, Object>> safeGetAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> rs = AttachmentServiceHelper.getAttachments(formId, pk, attachKey);
        // A null from the service is turned into an immutable empty list, so callers and the cache
        // never see null.
        return rs == null ? Collections.<Map<String, Object>>emptyList() : rs;
    }

    /**
     * 给每条 Map 追加扩展字段：targetkey / atttype / srcpanelkey / srcentrykey / srcattfield。
     */
    private static List<Map<String, Object>> decorate(List<Map<String, Object>> source,
                                                      String targetKey, String atttype,
                                                      String panelKey, String entryKey, String attField) {
        // An empty input gives an immutable empty list; a non-empty one gives a new ArrayList.
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(source.size());
        for (Map<String, Object> m : source) {
            // Null maps are dropped here, which is where the nulls that normalizePluginAttachMaps
            // left in place disappear.
            if (m == null) {
                continue;
            }
            // Only non-null metadata is written, and each write replaces any value the map already
            // had under that key.
            if (targetKey != null) {
                m.put(PdsDataSourceConstant.F_TARGETKEY, targetKey);
            }
            if (atttype != null) {
                m.put(PdsDataSourceConstant.FLD_ATTACH_TYPE, atttype);
            }
            if (panelKey != null) {
                m.put(PdsDataSourceConstant.FLD_SRCPANELKEY, panelKey);
            }
            if (entryKey != null) {
                m.put(PdsDataSourceConstant.FLD_SRCENTRYKEY, entryKey);
            }
            if (attField != null) {
                m.put(PdsDataSourceConstant.FLD_SRCATTFIELD, attField);
            }
            // The same map objects are returned in a new list; no copies are made.
            out.add(m);
        }
        return out;
    }

    /**
     * 源单引用：form + id（本地值对象，无业务含义）。
     */
    private static final class SrcRef {
        /**
         * The form is both the query or attachment entity and the first part of the cache key.
         */
        final String form;
        /**
         * The source bill's pk; queries and the same-object path only create refs with a non-zero
         * id.
         */
        final long id;

        SrcRef(String form, long id) {
            this.form = form;
            this.id = id;
        }
    }
}
