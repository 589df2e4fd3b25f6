/*
 * Turns a data-source entry's match rules and its stored common filter into QFilter conditions.
 * buildMatchFilters reads the match_json rows and keeps the enabled ones, sorted by matchdegree
 * from high to low. It parses the extparam JSON once and passes each row, with the bill object, to
 * buildOneMatchFilter; a rule that cannot produce a condition is dropped, and the rest of the list
 * is still built. Right-hand values come from resolveQueryValue, either a ${key} placeholder
 * looked up in the extparam map or a field path read from the bill. parseCommonFilter works on its
 * own, rebuilding a FilterCondition from JSON against the named entity's metadata.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源业务规则解析工具类
 *
 * <p>职责：</p>
 * <ul>
 *     <li>从 entity.match_json 行中解析 matchenable=true 的规则段
 *         构建 QFilter</li>
 *     <li>组合 entity.filter（通用公式）为 QFilter</li>
 *     <li>解析 ${xxx} 占位符（如 ${fileType} 来自 extparam.fileType）</li>
 * </ul>
 *
 * <p>规则字段：</p>
 * <ul>
 *     <li>valuefield：数据源实体字段名</li>
 *     <li>matchtype：eq/ne/in/nin/bt/lt/gt/ge/le/nbt/nl/nnl/lk/nlk</li>
 *     <li>queryfield：单表单字段名 或 ${extparam变量} 或 起/止字段（between 时分两段）</li>
 *     <li>matchdegree：匹配度（数字越大越优先，规则按匹配度倒序排列）</li>
 * </ul>
 */
final class PdsMatchFilterParser {

    private PdsMatchFilterParser() {
    }

    /**
     * Returns one QFilter for each enabled rule that resolved, in descending matchdegree order,
     * and leaves combining them to the caller. When no rule is enabled it returns the immutable
     * empty list, so callers must not add to the result.
     */
    static List<QFilter> buildMatchFilters(DynamicObject entry, DynamicObject billObj) {
        List<Map<String, Object>> enabledMatches = collectEnabledMatchRows(entry);
        if (enabledMatches.isEmpty()) {
            return Collections.emptyList();
        }

        // 提前解析 extparam JSON 一次，避免每条 match_json 触发一次 parse
        Map<String, Object> paramBag = PdsJsonRowUtils.parseParamJson(entry.getString("extparam"));

        List<QFilter> filters = new ArrayList<QFilter>(enabledMatches.size());
        for (Map<String, Object> matchRow : enabledMatches) {
            QFilter q = buildOneMatchFilter(matchRow, billObj, paramBag);
            // A null means the rule lacked a value field, a query field, a bill object or a
            // resolved value; the rule then places no restriction on the query.
            if (q != null) {
                filters.add(q);
            }
        }
        return filters;
    }

    /**
     * 收集全部 matchenable=true 的规则行，按 matchdegree 倒序返回（数字越大越优先）
     */
    private static List<Map<String, Object>> collectEnabledMatchRows(DynamicObject entry) {
        List<Map<String, Object>> all = PdsJsonRowUtils.parseJsonRows(entry, "match_json");
        if (all.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> enabled = new ArrayList<Map<String, Object>>(all.size());
        for (Map<String, Object> row : all) {
            if (PdsJsonRowUtils.mapBool(row, "matchenable")) {
                enabled.add(row);
            }
        }
        // The comparator reads b before a, so the highest degree comes first: degrees 1, 5, 3 sort
        // as 5, 3, 1. List.sort is stable, so rules with equal degree keep their match_json order.
        enabled.sort((a, b) -> Integer.compare(PdsJsonRowUtils.mapInt(b, "matchdegree"), PdsJsonRowUtils.mapInt(a, "matchdegree")));
        return enabled;
    }

    /**
     * 解析单条匹配规则段为 QFilter
     */
    private static QFilter buildOneMatchFilter(Map<String, Object> matchRow, DynamicObject billObj, Map<String, Object> paramBag) {
        // A blank matchtype counts as eq. The nl/nnl and bt/nbt checks below ignore case, but
        // toQCP only matches exact lower-case codes.
        String matchType = StringUtils.defaultIfBlank(PdsJsonRowUtils.mapStr(matchRow, "matchtype"), "eq");
        String valueField = PdsJsonRowUtils.mapStr(matchRow, "valuefield");
        if (StringUtils.isBlank(valueField)) {
            return null;
        }
        // nl / nnl：仅看字段是否 null，不需要 queryfield
        if ("nl".equalsIgnoreCase(matchType)) {
            return new QFilter(valueField, "is null", null);
        }
        if ("nnl".equalsIgnoreCase(matchType)) {
            return new QFilter(valueField, "is not null", null);
        }
        // 其它规则需要 queryfield
        String queryField = PdsJsonRowUtils.mapStr(matchRow, "queryfield");
        if (StringUtils.isBlank(queryField) || billObj == null) {
            return null;
        }
        // between/nbt：queryfield 形如 "startField,endField"
        if ("bt".equalsIgnoreCase(matchType) || "nbt".equalsIgnoreCase(matchType)) {
            return buildBetweenFilter(matchType, queryField, valueField, billObj, paramBag);
        }
        Object value = resolveQueryValue(queryField, billObj, paramBag);
        // An unresolved value drops the rule instead of producing a comparison against null.
        if (value == null) {
            return null;
        }
        return new QFilter(valueField, toQCP(matchType), value);
    }

    /**
     * 解析 between/nbt 规则段：queryfield 文法为 "起,止"
     */
    private static QFilter buildBetweenFilter(String matchType, String queryField, String valueField,
                                              DynamicObject billObj, Map<String, Object> paramBag) {
        // Only the first two comma-separated parts are used: "startdate,enddate" reads both fields
        // from the bill, and any third part is ignored. A value with no comma yields no filter.
        String[] parts = queryField.split(",");
        if (parts.length < 2) {
            return null;
        }
        Object from = resolveQueryValue(parts[0].trim(), billObj, paramBag);
        Object to = resolveQueryValue(parts[1].trim(), billObj, paramBag);
        if (from == null || to == null) {
            return null;
        }
        // For bt with from=10 and to=20 the result is valueField>=10 and valueField<=20, with both
        // ends included; nbt gives valueField<10 or valueField>20, the exact complement.
        if ("bt".equalsIgnoreCase(matchType)) {
            // bt => ge start + le end
            return new QFilter(valueField, ">=", from).and(new QFilter(valueField, "<=", to));
        }
        // nbt: 取外
        return new QFilter(valueField, "<", from).or(new QFilter(valueField, ">", to));
    }

    /**
     * 解析 queryfield 取值：
     * <ul>
     *     <li>${xxx} → 来自 extparam</li>
     *     <li>否则视为单表单字段（主实体字段路径）</li>
     * </ul>
     */
    private static Object resolveQueryValue(String queryField, DynamicObject billObj, Map<String, Object> paramBag) {
        if (StringUtils.isBlank(queryField)) {
            return null;
        }
        // The length check rejects a bare "${}", which then falls through and is read as a literal
        // field path. For "${ fileType }" the key is "fileType" after trimming; a missing key
        // yields null and so drops the rule.
        if (queryField.startsWith(PLACEHOLDER_PREFIX) && queryField.endsWith(PLACEHOLDER_SUFFIX)
            && queryField.length() > PLACEHOLDER_PREFIX.length() + PLACEHOLDER_SUFFIX.length()) {
            String key = queryField.substring(PLACEHOLDER_PREFIX.length(),
                queryField.length() - PLACEHOLDER_SUFFIX.length()).trim();
            return paramBag.get(key);
        }
        return PdsJsonRowUtils.safeGet(billObj, queryField);
    }

    /**
     * 把通用公式 entity.filter 解析为 QFilter
     * <p>filter 是 FilterCondition JSON，按反序列化 + FilterBuilder.buildFilter() 生成。</p>
     */
    static QFilter parseCommonFilter(String filterJson, String entityName) {
        if (StringUtils.isBlank(filterJson) || StringUtils.isBlank(entityName)) {
            return null;
        }
        // 短串视为空（如 "[]" / "{}" 等默认 JSON），跳过解析省一次异常
        if (filterJson.trim().length() <= 4) {
            return null;
        }
        // Bad JSON, an unknown entity or a FilterBuilder failure all end up here as a
        // RuntimeException and become null, so callers cannot tell a failed formula from an absent
        // one.
        try {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(
                filterJson, FilterCondition.class);
            if (filterCondition == null) {
                return null;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            if (type == null) {
                return null;
            }
            FilterBuilder builder = new FilterBuilder(type, filterCondition);
            builder.buildFilter();
            return builder.getQFilter();
        } catch (RuntimeException ignore) {
            // 公式解析失败时返回 null
            return null;
        }
    }


    private static final String PLACEHOLDER_PREFIX = "${";
    private static final String PLACEHOLDER_SUFFIX = "}";

    /**
     * matchtype → QCP 运算符映射
     */
    private static String toQCP(String matchType) {
        if (StringUtils.isBlank(matchType)) {
            return "=";
        }
        // The switch is case-sensitive and has no branch for bt, nbt, nl or nnl, which are handled
        // earlier; any unlisted code, including "EQ" in upper case, falls back to "=".
        switch (matchType) {
            case "eq":
                return "=";
            case "ne":
                return "!=";
            case "gt":
                return ">";
            case "ge":
                return ">=";
            case "lt":
                return "<";
            case "le":
                return "<=";
            case "in":
                return "in";
            case "nin":
                return "not in";
            case "lk":
                return "like";
            case "nlk":
                return "not like";
            default:
                return "=";
        }
    }
}
