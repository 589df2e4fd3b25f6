/*
 * Totals each supplier's quote amounts, both overall and per supplier and package, ranks those
 * totals, and writes sums and ranks back onto the rows. process drives a fixed order:
 * calcSumAmount fills the sum maps and collects row ids, and sortSumAmount turns the sort totals
 * into ranks. Then updateVieHall stamps the in-memory quote rows, and only when
 * PdsVieHelper.isSupplierCommitData holds does updateVieDetail reload the detail records by those
 * ids, stamp them the same way and save them. All working state lives in maps created fresh in
 * each process call, so the handler keeps none between calls.
 */
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

public class PdsVieSumAndRankHandler implements IPdsVieProcess {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {
        // With no quote data there is nothing to total, so no maps are built and no row changes.
        if (null == context.getQuoteData() || context.getQuoteData().size() == 0) {
            return;
        }
        // 供应商维度 Map<供应商id,<本位币合计金额，本币含税金额>>
        Map<String, Map<String, BigDecimal>> proSumMap = new HashMap<>(32);
        // 供应商维度 Map<供应商id,排序合计金额>
        Map<String, BigDecimal> proAmountMap = new HashMap<>(32);
        // 供应商+包件维度 Map<供应商_包件id,<本位币合计金额，本币含税金额>>
        Map<String, Map<String, BigDecimal>> pkgSumMap = new HashMap<>(32);
        // 包件维度 Map<包件id,<供应商id,排序合计金额>>
        Map<Long, Map<String, BigDecimal>> pkgId_SumMap = new HashMap<>(32);
        // 供应商维度 Map<供应商id,排名>
        Map<String, Integer> sortedProMap = new HashMap<>(32);
        // 供应商+包件维度 Map<供应商_包件id,排名>
        Map<String, Integer> sortedPkgMap = new HashMap<>(32);
        // 报价大厅明细id
        Set<Long> vieDetailIds = new HashSet<>(32);
        // Order matters: ranks need the finished totals, and both update steps need the sum maps
        // and the rank maps filled.
        calcSumAmount(context, proSumMap, proAmountMap, pkgSumMap, pkgId_SumMap, vieDetailIds);
        sortSumAmount(context, proAmountMap, pkgId_SumMap, sortedProMap, sortedPkgMap);
        updateVieHall(context, proSumMap, pkgSumMap, sortedProMap, sortedPkgMap);
        // 供应商提交时才更新询报价明细
        if (PdsVieHelper.isSupplierCommitData(context)) {
            // Detail records are persisted only here; updateVieHall changes the quote rows in
            // memory and saves nothing.
            updateVieDetail(context, proSumMap, pkgSumMap, sortedProMap, sortedPkgMap, vieDetailIds);
        }
    }

    /**
     * @description 计算供应商、供应商+包件维度下的排序合计金额
     * @param context 询报价上下文
     * @param proSumMap 供应商维度 Map<供应商id,<本位币合计金额，本币含税金额>>
     * @param proAmountMap 供应商维度 Map<供应商id,排序合计金额>
     * @param pkgSumMap 供应商+包件维度 Map<供应商_包件id,<本位币合计金额，本币含税金额>>
     * @param pkgId_SumMap 包件维度 Map<包件id,<供应商id,排序合计金额>>
     */
    public void calcSumAmount(PdsVieContext context, Map<String, Map<String, BigDecimal>> proSumMap,
        Map<String, BigDecimal> proAmountMap, Map<String, Map<String, BigDecimal>> pkgSumMap,
        Map<Long, Map<String, BigDecimal>> pkgId_SumMap, Set<Long> vieDetailIds) {
        // Read once and passed down; in calcSumMap it decides which running total becomes the sort
        // amount.
        String taxType = context.getVieBillObj().getString("taxtype");
        for (Map.Entry<String, List<DynamicObject>> entry : context.getQuoteData().entrySet()) {
            for (DynamicObject row : entry.getValue()) {
                // Plain supplier field of the quote row; this must equal getSupPkgKey(row, "1",
                // true) so that updateVlue finds these totals later.
                String prokey = row.getString("supplier");
                // 含税：排序合计查本币含税金额 不含税：排序合计查本位币合计金额
                calcSumMap(context, row, prokey, proSumMap, proAmountMap, taxType);

                // Built with isVieHall true because these rows come from the context's quote data,
                // where supplier is read directly.
                String pkgkey = getSupPkgKey(row, "2", true);
                long pkgId = row.getLong("purlist.package.id");
                // Groups the supplier-package sort totals by package, so each package is ranked on
                // its own. The inner map is created on first use and put back, which stores new
                // maps and has no effect on existing ones.
                Map<String, BigDecimal> pkgAmountMap = pkgId_SumMap.get(pkgId);
                if (null == pkgAmountMap) {
                    pkgAmountMap = new HashMap<>(32);
                }
                // The package's inner map serves as the order map, so it holds only that package's
                // supplier totals. Each row's id is also collected for the later detail reload;
                // repeated ids collapse in the set.
                calcSumMap(context, row, pkgkey, pkgSumMap, pkgAmountMap, taxType);
                pkgId_SumMap.put(pkgId, pkgAmountMap);
                // 收集报价明细id，后续提交时更新进报价明细中
                vieDetailIds.add(row.getLong("id"));
            }
        }
    }

    /**
     * @description 包含供应商、供应商+包件排序合计金额，按报价规则进行降序、升序
     * @param context 询报价上下文
     * @param proAmountMap 供应商维度 Map<供应商id,排序合计金额>
     * @param pkgId_SumMap 包件维度 Map<包件id,<供应商id,排序合计金额>>
     * @param sortedProMap 供应商维度 Map<供应商id, 合计金额排名>
     * @param sortedPkgMap 供应商+包件维度 Map<供应商_包件id, 合计金额排名>
     */
    public void sortSumAmount(PdsVieContext context, Map<String, BigDecimal> proAmountMap,
        Map<Long, Map<String, BigDecimal>> pkgId_SumMap, Map<String, Integer> sortedProMap,
        Map<String, Integer> sortedPkgMap) {
        // 报价规则 true：降序，false：升序
        boolean isDesc = "B".equals(context.getVieBillObj().getString("vietype"));
        // 供应商维度排序
        sortedProMap.putAll(PdsSortUtils.getRankFromSortedList(PdsSortUtils.mapSortByValue(proAmountMap, isDesc)));
        // 供应商+包件维度排序
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : pkgId_SumMap.entrySet()) {
            // Each package is ranked separately and all ranks go into one map. Keys carry the
            // package id, so a supplier quoting in two packages gets a separate rank in each
            // without a collision. Order is descending only when vietype is "B", otherwise
            // ascending.
            sortedPkgMap.putAll(PdsSortUtils.getRankFromSortedList(PdsSortUtils.mapSortByValue(entry.getValue(), isDesc)));
        }
    }

    /**
     * @description 更新供应商报价大厅维度合计金额、本币含税金额、排名
     * @param context 询报价上下文
     * @param proSumMap 供应商维度 Map<供应商id,<本位币合计金额，本币含税金额>>
     * @param pkgSumMap 供应商+包件维度 Map<供应商_包件id,<本位币合计金额，本币含税金额>>
     * @param sortedProMap 供应商维度 Map<供应商id, 排名>
     * @param sortedPkgMap 供应商+包件维度 Map<供应商_包件id, 排名>
     */
    public void updateVieHall(PdsVieContext context, Map<String, Map<String, BigDecimal>> proSumMap,
        Map<String, Map<String, BigDecimal>> pkgSumMap, Map<String, Integer> sortedProMap,
        Map<String, Integer> sortedPkgMap) {
        // Writes onto the same row objects held in the context, keyed by the plain supplier field.
        for (Map.Entry<String, List<DynamicObject>> entry : context.getQuoteData().entrySet()) {
            for (DynamicObject row : entry.getValue()) {
                updateVlue(row, proSumMap, pkgSumMap, sortedProMap, sortedPkgMap, true);
            }
        }
    }

    /**
     * @description 更新供应商报价明细维度的合计金额、本币含税金额、排名
     * @param context 询报价上下文
     * @param proSumMap 供应商维度 Map<供应商id,<本位币合计金额，本币含税金额>>
     * @param pkgSumMap 供应商+包件维度 Map<供应商_包件id,<本位币合计金额，本币含税金额>>
     * @param sortedProMap 供应商维度 Map<供应商id, 排名>
     * @param sortedPkgMap 供应商+包件维度 Map<供应商_包件id, 排名>
     * @param vieDetailIds 报价明细id
     */
    public void updateVieDetail(PdsVieContext context, Map<String, Map<String, BigDecimal>> proSumMap,
        Map<String, Map<String, BigDecimal>> pkgSumMap, Map<String, Integer> sortedProMap,
        Map<String, Integer> sortedPkgMap, Set<Long> vieDetailIds) {
        // Filters on every row id gathered in calcSumAmount.
        QFilter qfilter = new QFilter("id", "in", vieDetailIds);
        String selectfields =
            "supplier,purlist,prorank,proamount,protaxamount,pkgrank,pkgamount,pkgtaxamount";
        // Loads only the fields that getSupPkgKey and updateVlue read or write. Here supplier is a
        // reference, so keys come from supplier.id to match the totals built from the quote rows.
        DynamicObject[] rows =
            BusinessDataServiceHelper.load("src_vie_detailf7", selectfields, qfilter.toArray());
        for (DynamicObject row : rows) {
            updateVlue(row, proSumMap, pkgSumMap, sortedProMap, sortedPkgMap, false);
        }
        // Saves all detail records in one call after every row has been stamped.
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * @description 按供应商、供应商+包件分录数据以本位币合计金额、本币含税金额累加，并记录排序维度金额
     * @param context 询报价上下文
     * @param row 分录数据行
     * @param key 供应商/供应商+包件id
     * @param sumMap 供应商/供应商+包件维度 Map<id,<本位币合计金额，本币含税金额>>
     * @param orderMap 供应商/供应商+包件维度 Map<id,排序维度金额>
     * @param taxType 含税和不含税
     */
    public void calcSumMap(PdsVieContext context, DynamicObject row, String key,
        Map<String, Map<String, BigDecimal>> sumMap, Map<String, BigDecimal> orderMap, String taxType) {
        // 排序合计
        String rankAmountField =
            PdsCommonUtils.object2String(context.getVieBillObj().getString("rankamount"), "");
        // 排序合计金额字段
        String locAmountField = StringUtils.isBlank(rankAmountField) ? "locamount" : rankAmountField;
        // 排序合计含税金额字段
        String locTaxAmountField =
            StringUtils.isBlank(rankAmountField) ? "loctaxamount" : rankAmountField;

        // The first row for a key seeds both totals; later rows add to them. With locamount 100
        // and 50 and loctaxamount 113 and 56.5, the key ends at 150 and 169.5. When rankamount
        // names a field, both entries sum that same field.
        Map<String, BigDecimal> valueMap = sumMap.get(key);
        if (null == valueMap) {
            valueMap = new HashMap<>(2);
            valueMap.put("locamount", row.getBigDecimal(locAmountField));
            valueMap.put("loctaxamount", row.getBigDecimal(locTaxAmountField));
        } else {
            valueMap.put("locamount", valueMap.get("locamount").add(row.getBigDecimal(locAmountField)));
            valueMap.put("loctaxamount",
                valueMap.get("loctaxamount").add(row.getBigDecimal(locTaxAmountField)));
        }
        // Needed for a newly created map; for an existing one it puts back the same object.
        sumMap.put(key, valueMap);

        // The order map gets the running total on every row, so after the last row it holds the
        // full sum. Taxtype "2" ranks by the locamount total (150 above); any other value, null
        // included, ranks by the loctaxamount total (169.5).
        if ("2".equals(taxType)) {
            orderMap.put(key, valueMap.get("locamount"));
        } else {
            orderMap.put(key, valueMap.get("loctaxamount"));
        }
    }

    /**
     * @description 更新行维度供应商、供应商+包件维度的合计金额、本币含税金额、排名
     * @param row 报价行
     * @param proSumMap 供应商维度 Map<供应商id,<本位币合计金额，本币含税金额>>
     * @param pkgSumMap 供应商+包件维度 Map<供应商_包件id,<本位币合计金额，本币含税金额>>
     * @param sortedProMap 供应商维度 Map<供应商id, 排名>
     * @param sortedPkgMap 供应商+包件维度 Map<供应商_包件id, 排名>
     */
    public void updateVlue(DynamicObject row, Map<String, Map<String, BigDecimal>> proSumMap,
        Map<String, Map<String, BigDecimal>> pkgSumMap, Map<String, Integer> sortedProMap,
        Map<String, Integer> sortedPkgMap, boolean isVieHall) {
        // 供应商合计金额、排名
        String prokey = getSupPkgKey(row, "1", isVieHall);
        // A key missing from the sum map leaves the row's supplier fields untouched. The rank is
        // looked up with the same key as the totals.
        Map<String, BigDecimal> proValueMap = proSumMap.get(prokey);
        if (null != proValueMap) {
            row.set("prorank", sortedProMap.get(prokey));
            row.set("proamount", proValueMap.get("locamount"));
            row.set("protaxamount", proValueMap.get("loctaxamount"));
        }
        // 供应商+包件合计金额、排名
        String pkgkey = getSupPkgKey(row, "2", isVieHall);
        // Same rule for the supplier-package totals, which sit on the row beside the supplier
        // ones.
        Map<String, BigDecimal> pkgValueMap = pkgSumMap.get(pkgkey);
        if (null != pkgValueMap) {
            row.set("pkgrank", sortedPkgMap.get(pkgkey));
            row.set("pkgamount", pkgValueMap.get("locamount"));
            row.set("pkgtaxamount", pkgValueMap.get("loctaxamount"));
        }
    }

    /**
     * @description 获取供应商、供应商+包件维度key
     * @param row 报价行
     * @param sumType 汇总类型  1：供应商，2：供应商+包件
     */
    public String getSupPkgKey(DynamicObject row, String sumType, boolean isVieHall) {
        // 供应商名称id 在报价大厅即行上字段查询为supplier，在报价明细需要为supplier.id 合计金额MAP的Key也是如此
        String supPkgkey = isVieHall ? row.getString("supplier") : row.getString("supplier.id");
        // Type "2" appends an underscore and the package id, so supplier 1001 in package 2002
        // becomes "1001_2002". Any other type returns the supplier id alone.
        if ("2".equals(sumType)) {
            supPkgkey += '_' + row.getString("purlist.package.id");
        }
        return supPkgkey;
    }
}
