/*
 * Currency conversion helpers for procurement list objects that carry currency, local currency
 * (loccurr), rate table, rate date, exchange rate (exrate) and quotation fields.
 * getRateTableIdByOrg resolves a rate table from the accounting info of the organization's
 * company. getExchangeRate and setExchangeRate fill exrate and quotation from a caller-supplied
 * cache keyed by table, currency and local currency, querying BaseDataServiceHelper on a miss and
 * storing the result under the same keys. The calc methods then convert amounts between the
 * document currency and the local currency using those two fields. updateExchangeRate resets the
 * fields so that getExchangeRate has to resolve the rate again.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcExchangeRateUtils {

    /**
     * 通过组织获取该组织的账簿信息，从而获取账簿的汇率信息
     * @param orgId  组织id
     * @return
     */
    public static Long getRateTableIdByOrg(long orgId) {
        // Resolves the organization's company, then that company's base accounting info. 0 is
        // returned when either lookup yields nothing, so callers treat 0 as no rate table.
        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        long exchangeTableId = 0;
        if(companyMap == null || companyMap.size() == 0) {
            return exchangeTableId;
        }
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long)companyMap.get("id"));
        if(baseAccountingInfo == null || baseAccountingInfo.size() == 0) {
            return exchangeTableId;
        }
        exchangeTableId = (long)baseAccountingInfo.get("exchangeRateTableID");
        return exchangeTableId;
    }
    /**
     * 计算本位币金额
     * @param purlistObj 过程采购清单实体
     * @param sourceField
     * @param targetField
     * @param precisionField
     */
    public  static void setCalcLocalValue(DynamicObject purlistObj, String sourceField, String targetField,
            String precisionField) {
        // Writes the local-currency value computed by calcLocalValue into targetField; the source
        // field is not modified.
        purlistObj.set(targetField, calcLocalValue(purlistObj, sourceField, precisionField));
    }

    /**
     * 根据原有字段计算出本位币字段的值，不赋值
     * @param purlistObj 采购计划清单实体
     * @param sourceField 计算原有字段
     * @param precisionField 本位币精度字段
     * @return
     */
    public static BigDecimal calcLocalValue(DynamicObject purlistObj, String sourceField, String precisionField) {
        // With isLoc set to true, calc converts from the document currency into the local
        // currency.
        return calc(purlistObj, sourceField, precisionField, true);
    }

    /**
     * 根据原有本位币字段计算出原有字段的值，不赋值
     * @param purlistObj   过程采购清单实体
     * @param sourceField  计算原有字段
     * @param precisionField 本位币精度字段
     * @return
     */
    public static BigDecimal calcValue(DynamicObject purlistObj, String sourceField, String precisionField) {
        // With isLoc set to false, calc performs the inverse conversion, from a local-currency
        // amount back to the document currency.
        return calc(purlistObj, sourceField, precisionField, false);
    }

    /**
     * 金额计算
     * @param purlistObj 过程采购清单
     * @param sourceField 计算金额字段名称
     * @param precisionField 金额精度字段
     * @param isLoc 是否计算的为本位币
     */
    private static BigDecimal calc(DynamicObject purlistObj, String sourceField, String precisionField, boolean isLoc) {
        // Precision starts at 4 and is replaced by the local currency's precisionField value when
        // a local currency is set. It is forced to 10 for price and taxprice whatever that field
        // says.
        BigDecimal calcValue = purlistObj.getBigDecimal(sourceField);
        // 本位币
        DynamicObject locCurr = purlistObj.getDynamicObject("loccurr");
        // 币别
        DynamicObject curr = purlistObj.getDynamicObject("currency");
        // 额度数量的精度
        int precision = 4;
        if (null != locCurr) {
            precision = locCurr.getInt(precisionField);
        }
        // 单价精度特殊处理
        if ("taxprice".equals(sourceField) || "price".equals(sourceField)) {
            precision = 10;
        }
        // 本位币转原币的情况　 牌价: 0:正向直接汇率,   1:反向间接汇率
        String quotation = purlistObj.getString("quotation");
        // 汇率
        BigDecimal exrate = purlistObj.getBigDecimal("exrate");
        // 当单据上本位币以及币别相等时默认正向直接汇率,并且汇率为1
        if (Objects.isNull(locCurr) || Objects.isNull(curr)
                || Objects.equals(locCurr.getPkValue(), curr.getPkValue())) {
            // A missing currency on either side, or equal currencies, means no conversion: rate 1
            // with quotation "0", so the value is only rescaled to the precision.
            exrate = BigDecimal.ONE;
            quotation = "0";
        }
        // A zero or negative rate yields ZERO instead of converting, which also keeps the
        // divisions below from dividing by zero.
        if (exrate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // Quotation "0" multiplies into the local currency and divides back out; "1" does the
        // reverse. With precision 2, 100 at rate 7.1234 under "0" gives 712.34 local, and 100 at
        // rate 0.14 under "1" gives 714.29. Any other quotation returns the source value
        // unrounded.
        switch (quotation) {
        case "0":
            if (isLoc) {
                calcValue = calcValue.multiply(exrate).setScale(precision, RoundingMode.HALF_UP);
            } else {
                calcValue = calcValue.divide(exrate,precision, RoundingMode.HALF_UP);
            }
            break;
        case "1":
            if (isLoc) {
                calcValue = calcValue.divide(exrate,precision, RoundingMode.HALF_UP);
            } else {
                calcValue = calcValue.multiply(exrate).setScale(precision, RoundingMode.HALF_UP);
            }
            break;
        default:
            break;
        }
        return calcValue;
    }

    /**
     * 获取汇率
     * @param purlistObj
     * @param currMsgSb
     * @param cacheMap
     */
    public static Map<String, Object> getExchangeRate(DynamicObject purlistObj, StringBuilder currMsgSb,
            Map<String, Object> cacheMap) {
        Map<String, Object> exchangeRateMap = new HashMap<>(16);
        // The rate table comes from the object or, when it is unset (0), from the organization's
        // accounting info. The derived id is written back to exratetable_id even when it is 0.
        long rateTableId = PdsCommonUtils.getBaseDataId(purlistObj, "exratetable");
        long loccurr;
        long currency;
        BigDecimal exrate;
        String quotation;
        if (rateTableId == 0) {
            rateTableId = SrcExchangeRateUtils.getRateTableIdByOrg(PdsCommonUtils.getBaseDataId(purlistObj, "org"));
            purlistObj.set("exratetable_id", rateTableId);
        }
        quotation = purlistObj.getString("quotation");
        exrate = purlistObj.getBigDecimal("exrate");

        // 汇率或牌价不存在时，重新获取汇率
        if (exrate.compareTo(BigDecimal.ZERO) <= 0 || StringUtils.isBlank(quotation)) {
            // Reached only when the stored rate is not positive or the quotation is blank;
            // otherwise the object is left untouched and an empty map is returned. Equal currency
            // ids short-circuit to rate 1 and quotation "0", which are both returned and written
            // to the object.
            loccurr = PdsCommonUtils.getBaseDataId(purlistObj, "loccurr");
            currency = PdsCommonUtils.getBaseDataId(purlistObj, "currency");
            if (loccurr == currency) {
                exchangeRateMap.put("exrate", BigDecimal.ONE);
                exchangeRateMap.put("quotation", "0");
                purlistObj.set("quotation", "0");
                purlistObj.set("exrate", BigDecimal.ONE);
                return exchangeRateMap;
            }
            Map<String, Object> exchangeRateByRules = null;
            // 从本地缓存中获取汇率
            String key = String.valueOf(rateTableId) + '|' + currency + '|' + loccurr;
            if (cacheMap.get(key + '|' + "exrate") != null) {
                cacheAndUpdateExrate(purlistObj, cacheMap, exchangeRateMap, exchangeRateByRules, key);
            } else {
                Date exrateDate = purlistObj.getDate("exratedate");
                if (Objects.isNull(exrateDate)) {
                    // A missing rate date is set to the JVM's current time and written back, so
                    // the lookup and the object agree on the date that was used.
                    exrateDate = Calendar.getInstance().getTime();
                    purlistObj.set("exratedate", exrateDate);
                }
                exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, loccurr, rateTableId,
                        exrateDate);
                if (CollectionUtils.isEmpty(exchangeRateByRules) || Objects.isNull(exchangeRateByRules.get("exchangeRate"))) {
                    // On a failed lookup nothing is cached or written. A message naming the quote
                    // currency and the local currency (or the blank-currency text) is appended to
                    // currMsgSb, and the returned map stays empty, so callers tell a failure apart
                    // from a kept rate only through that builder.
                    currMsgSb.append(String.format(ResManager.loadKDString("报价币：%s<-->", "SrcExchangeRateUtils_0", "scm-pds-common"),
                            purlistObj.getString("currency.name")));
                    StringBuilder currMsgSb1 = new StringBuilder();
                    if (null == purlistObj.get("loccurr")) {
                        currMsgSb1.append(ResManager.loadKDString("为空", "SrcExchangeRateUtils_1", "scm-pds-common"));
                    } else {
                        currMsgSb1.append(purlistObj.getString("loccurr.name"));
                    }
                    currMsgSb.append(String.format(ResManager.loadKDString("本位币：%s; ", "SrcExchangeRateUtils_2", "scm-pds-common"), currMsgSb1));
                } else {
                    cacheAndUpdateExrate(purlistObj, cacheMap, exchangeRateMap, exchangeRateByRules, key);
                }
            }
                
        }
        return exchangeRateMap;
    }

    public static void cacheAndUpdateExrate(DynamicObject purlistObj, Map<String, Object> cacheMap,
            Map<String, Object> exchangeRateMap, Map<String, Object> exchangeRateByRules, String key) {
        Object quotation = null;
        Object exrate = null;
        // With null rules the values are copied from the cache. Otherwise the lookup's
        // exchangeRate and its boolean quoteType (true gives "1", false gives "0") are cached
        // under the two keys first. In both cases the same pair is written to the result map and
        // to the object.
        if (null == exchangeRateByRules) {
            quotation = cacheMap.get(key + '|' + "quotation");
            exrate = cacheMap.get(key + '|' + "exrate");
        } else {
            exrate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
            quotation = (boolean) exchangeRateByRules.get("quoteType") ? "1" : "0";
            cacheMap.put(key + '|' + "quotation", quotation);
            cacheMap.put(key + '|' + "exrate", exrate);
        }
        exchangeRateMap.put("quotation", quotation);
        exchangeRateMap.put("exrate", exrate);
        purlistObj.set("quotation", quotation);
        purlistObj.set("exrate", exrate);
    }

    /**
     * 
     * @param purlistObj 采购清单实体对象
     * @param cacheMap 汇率缓存map
     */
    public static void setExchangeRate(DynamicObject purlistObj, Map<String, Object> cacheMap) {
        // Unlike getExchangeRate, this method always re-resolves the rate, without checking the
        // existing exrate or reporting failures. The rate table is read through "exratetable.id"
        // and, when it is 0, derived from the organization.
        long rateTableId = purlistObj.getLong("exratetable.id");
        if (rateTableId == 0) {
            rateTableId = SrcExchangeRateUtils.getRateTableIdByOrg(purlistObj.getLong("org.id"));
            purlistObj.set("exratetable_id", rateTableId);
        }
        long loccurr = 0L;
        // The currency fields may hold either a raw Long id or a loaded DynamicObject. Anything
        // else, including null, counts as id 0, so two missing currencies compare equal and get
        // rate 1.
        Object loccurrObj = purlistObj.get("loccurr");
        if (loccurrObj instanceof Long) {
            loccurr = (Long) loccurrObj;
        } else if (loccurrObj instanceof DynamicObject) {
            loccurr = purlistObj.getLong("loccurr.id");
        }
        long currency = 0L;
        Object currObj = purlistObj.get("currency");
        if (currObj instanceof Long) {
            currency = (Long) currObj;
        } else if (currObj instanceof DynamicObject) {
            currency = purlistObj.getLong("currency.id");
        }
        if (loccurr == currency) {
            purlistObj.set("quotation", "0");
            purlistObj.set("exrate", BigDecimal.ONE);
            return;
        }
        String key = String.valueOf(rateTableId) + '|' + currency + '|' + loccurr;
        BigDecimal exrate = BigDecimal.ZERO;
        String quotation = "";
        // A cache hit reuses the cached pair without a query. The String cast relies on the
        // quotation having been cached as text, which is what both cacheAndUpdateExrate and this
        // method store.
        if (cacheMap.get(key + '|' + "exrate") != null) {
            exrate = (BigDecimal) cacheMap.get(key + '|' + "exrate");
            quotation = (String) cacheMap.get(key + '|' + "quotation");
        } else {
            Date exrateDate = purlistObj.getDate("exratedate");
            if (Objects.isNull(exrateDate)) {
                exrateDate = Calendar.getInstance().getTime();
                purlistObj.set("exratedate", exrateDate);
            }
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, loccurr,
                    rateTableId, exrateDate);
            // When the lookup finds no rate, rate ZERO and an empty quotation are written and
            // nothing is cached.
            if (CollectionUtils.isNotEmpty(exchangeRateByRules) && Objects.nonNull(exchangeRateByRules.get("exchangeRate"))) {
                exrate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                quotation = (boolean) exchangeRateByRules.get("quoteType") ? "1" : "0";
                cacheMap.put(key + '|' + "quotation", quotation);
                cacheMap.put(key + '|' + "exrate", exrate);
            }
        }
        purlistObj.set("quotation", quotation);
        purlistObj.set("exrate", exrate);
    }

    /**
     * 判断新旧单据币别是否一致
     * @param sourceObj 老数据
     * @param targetObj 新数据
     * @return 新旧单据币别是否一致
     */
    public static boolean isCurrencyChanged(DynamicObject sourceObj, DynamicObject targetObj) {
        // Compares the currency base-data ids of the two objects and returns true when they
        // differ, false when they match.
        long id1 = PdsCommonUtils.getBaseDataId(sourceObj, "currency");
        long id2 = PdsCommonUtils.getBaseDataId(targetObj, "currency");

        return id1 != id2;
    }

    /**
     * 当币别发生变化时，重新填值
     * @param targetObj 目标单据
     * @param cacheMap 汇率缓存map
     */
    public static void updateExchangeRate(DynamicObject targetObj, Map<String, Object> cacheMap, StringBuilder currMsgSb) {
        // Order matters here. Clearing the rate table makes getExchangeRate derive it again from
        // the organization, and the rate date becomes the server's current time. A rate of 0
        // forces the not-positive branch, so the rate is re-resolved from the cache or the lookup
        // instead of being kept.
        targetObj.set("exratetable", null);
        targetObj.set("exratedate", TimeServiceHelper.now());
        targetObj.set("exrate", 0);
        getExchangeRate(targetObj, currMsgSb, cacheMap);
    }
}
