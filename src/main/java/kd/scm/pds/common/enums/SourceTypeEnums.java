/*
 * Lists the sourcing methods, each with a multilingual label, a number code such as "C010400" and
 * a record id, and offers lookups that read the pds_extdata entity rather than the constants.
 * Every static lookup funnels into getRows, which limits rows to one fixed group, optionally
 * matches a field against a set of inputs, and selects one field. getIds and getValues then drop
 * empty results and collect the rest into a set. The short overloads only wrap single values or
 * varargs into sets with PdsCommonUtils.buildSet before delegating, and the instance methods start
 * from the constant's own id or code.
 */
package kd.scm.pds.common.enums;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SourceTypeEnums {
    DIRECT_PUR(new MultiLangEnumBridge("紧急采购", "SourceTypeEnums_0", "scm-pds-common"), "C010400", 768575916518446080L),
    NET_PUR(new MultiLangEnumBridge("网购比价", "SourceTypeEnums_14", "scm-pds-common"), "C010401", 802751420603347968L),
    COMPARE(new MultiLangEnumBridge("简易比价(非网购)", "SourceTypeEnums_2", "scm-pds-common"), "C010402", 802751951358964736L),
    VIE(new MultiLangEnumBridge("电子竞价", "SourceTypeEnums_3", "scm-pds-common"), "C010403", 768576086924628992L),

    ENQUIRY(new MultiLangEnumBridge("询比价", "SourceTypeEnums_15", "scm-pds-common"), "C010404", 768576188938489856L),
    BID(new MultiLangEnumBridge("招标", "SourceTypeEnums_16", "scm-pds-common"), "C010405", 768576290574865408L),
    NEGOTIATE(new MultiLangEnumBridge("竞争性谈判", "SourceTypeEnums_17", "scm-pds-common"), "C010406", 791084569175536640L),
    NEGOTIATE_SOLE(new MultiLangEnumBridge("单一来源", "SourceTypeEnums_18", "scm-pds-common"), "C010407", 791084800692727808L),

    SELL_OFF(new MultiLangEnumBridge("外部变卖", "SourceTypeEnums_19", "scm-pds-common"), "C010408", 853399130028914688L),
    ELECTRONIC_AUCTION(new MultiLangEnumBridge("电子拍卖", "SourceTypeEnums_20", "scm-pds-common"), "C010409", 1152866830537448448L),

    INTERNAL_SALE(new MultiLangEnumBridge("内部变卖", "SourceTypeEnums_21", "scm-pds-common"), "C010410", 1152867158859176960L),
    CONFIRM_PRICE(new MultiLangEnumBridge("核价", "SourceTypeEnums_22", "scm-pds-common"), "C010411", 1256376512395959296L),
    INPUT_PRICE(new MultiLangEnumBridge("价格录入", "SourceTypeEnums_23", "scm-pds-common"), "C010412", 1270309950689810432L),
    DELEGATE_BID(new MultiLangEnumBridge("委托招标", "SourceTypeEnums_24", "scm-pds-common"), "C010413", 1417342271417786368L),
    SCHEME_AWARD(new MultiLangEnumBridge("方案决标", "SourceTypeEnums_25", "scm-pds-common"), "C010414", 1492788488100329472L),

    CONSULT(new MultiLangEnumBridge("竞争性磋商", "SourceTypeEnums_26", "scm-pds-common"), "C010415", 1829866093104313344L),
    BID2(new MultiLangEnumBridge("自主招标", "SourceTypeEnums_27", "scm-pds-common"), "C010416", 1833390012553735168L),
    BID3(new MultiLangEnumBridge("定向招标", "SourceTypeEnums_28", "scm-pds-common"), "C010417", 1833390202689923072L),
    BID4(new MultiLangEnumBridge("比选", "SourceTypeEnums_29", "scm-pds-common"), "C010418", 1833390782728612864L),
    ENQUIRY2(new MultiLangEnumBridge("询价", "SourceTypeEnums_30", "scm-pds-common"), "C010419", 1833391498159434752L),
    ENQUIRY3(new MultiLangEnumBridge("竞价采购", "SourceTypeEnums_31", "scm-pds-common"), "C010420", 1833391723771046912L),
    NEGOTIATE_SOLE2(new MultiLangEnumBridge("多源采购", "SourceTypeEnums_32", "scm-pds-common"), "C010421", 1833392261472430080L),
    SCHEME_AWARD2(new MultiLangEnumBridge("竞争性评估", "SourceTypeEnums_33", "scm-pds-common"), "C010422", 1833408145268124672L);


    private MultiLangEnumBridge bridge;

    private String value;

    /**
     * Id of this method's record; getIds() uses it as the seed of the query.
     */
    private long id;

    private SourceTypeEnums(MultiLangEnumBridge bridge, String value, long id) {
        this.bridge = bridge;
        this.value = value;
        this.id = id;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }

    /**
     * Can return more than the constant's own id when other rows point to it through srcbillid,
     * because the id lookup also matches on the source bill.
     */
    public Set<Long> getIds() {
        return getIds(getId());
    }

    public static Set<Long> getIds(long id) {
        return getIds(PdsCommonUtils.buildSet(id));
    }

    public static Set<Long> getIds(Long... id) {
        return getIds(PdsCommonUtils.buildSet(id));
    }

    /**
     * Matches on id or srcbillid.id and orders by id. For example, a set holding DIRECT_PUR's id
     * yields that id plus the ids of rows whose source bill is that record.
     */
    public static Set<Long> getIds(Set<Long> ids) {
        return getIds("id", true, ids, "id", "id");
    }

    /**
     * Same expansion as getIds(), but on the number field, so one code can also yield the codes of
     * derived rows.
     */
    public Set<String> getValues() {
        return getValues(getValue());
    }

    public static Set<String> getValues(String value) {
        return getValues(PdsCommonUtils.buildSet(value));
    }

    public static Set<String> getValues(String... value) {
        return getValues(PdsCommonUtils.buildSet(value));
    }

    public static Set<String> getValues(Set<String> values) {
        return getValues("number", true, values, "number", "number");
    }

    /**
     * Takes the first element of an unordered set, so when several rows share the code, which name
     * comes back is not fixed. With no match it returns an empty string, never null.
     */
    public static String getName(String value) {
        Set<String> names = getNamesByValues(PdsCommonUtils.buildSet(value));
        if (null != names && names.size() > 0) {
            return names.iterator().next();
        }
        return "";
    }

    /**
     * Unlike the value lookups, this matches number only, without the srcbillid branch, and reads
     * the stored name field rather than the enum label.
     */
    public static Set<String> getNamesByValues(Set<String> values) {
        return getValues("number", false, values, "name", "name");
    }

    /**
     * Reverse of getName: it looks rows up by their stored name, so the argument must equal the
     * name text held in pds_extdata.
     */
    public static String getValue(String name) {
        Set<String> values = getValuesByNames(PdsCommonUtils.buildSet(name));
        if (null != values && values.size() > 0) {
            return values.iterator().next();
        }
        return "";
    }

    public static Set<String> getValuesByNames(Set<String> names) {
        return getValues("name", false, names, "number", "number");
    }

    /**
     * Finds the code whose operatekey equals the argument, or returns an empty string when none
     * does.
     */
    public static String getValueByOperateKey(String value) {
        Set<String> values = getValuesByOperateKeys(PdsCommonUtils.buildSet(value));
        if (null != values && values.size() > 0) {
            return values.iterator().next();
        }
        return "";
    }

    public static Set<String> getValuesByOperateKeys(Set<String> values) {
        return getValues("operatekey", false, values, "number", "number");
    }

    public static Set<String> getOperateKeysByValues(Set<String> values) {
        return getValues("number", false, values, "operatekey", "operatekey");
    }

    /**
     * Drops rows whose selected field is not positive. Duplicates collapse in the set, and the
     * query's orderBy does not carry over to the result.
     */
    public static Set<Long> getIds(String matchField, boolean isMatchStandard, Set<Long> values, String selectFild, String orderBy) {

        DynamicObjectCollection rows = getRows(matchField, isMatchStandard, values, selectFild, orderBy);
        return rows.stream().filter(e -> e.getLong(selectFild) > 0).map(e -> e.getLong(selectFild)).collect(Collectors.toSet());
    }

    public static Set<String> getValues(String matchField, boolean isMatchStandard, Set<String> values, String selectFild, String orderBy) {

        DynamicObjectCollection rows = getRows(matchField, isMatchStandard, values, selectFild, orderBy);
        return rows.stream().filter(e -> StringUtils.isNotBlank(e.getString(selectFild))).map(e -> e.getString(selectFild)).collect(Collectors.toSet());
    }

    /**
     * Builds the filter group = fixed id AND (matchField in values, OR srcbillid.matchField in
     * values when isMatchStandard).
     */
    public static <T>
    DynamicObjectCollection getRows(String matchField, boolean isMatchStandard, Set<T> values, String selectFild, String orderBy) {
        //pds_extData，group值768569953778438144为固定值，不要动
        QFilter qfilters = new QFilter("group", "=", 768569953778438144L);
        // With a null or empty set the match clause is left out, so every row of the group is
        // returned rather than none.
        if (null != values && values.size() > 0) {
            QFilter qfilters2 = new QFilter(matchField, "in", values);
            if (isMatchStandard) {
                // Adds rows whose source bill carries the value; for example, matching number
                // "C010403" also returns rows derived from the record with that number.
                qfilters2.or("srcbillid." + matchField, "in", values);
            }
            qfilters.and(qfilters2);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extdata", selectFild, qfilters.toArray(), orderBy);
        return rows;
    }
}
