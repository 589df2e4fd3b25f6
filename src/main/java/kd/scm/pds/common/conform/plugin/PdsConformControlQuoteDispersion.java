/*
 * Flags suppliers whose quotes lie far from the average inside groups whose quotes are widely
 * spread. Grouped bid-evaluation rows come from PdsConformUtils.getGroupMap. For each group, the
 * code sorts by bizamount, reads avgvalue from the first row, and computes the standard deviation
 * and the relative standard deviation. A row fails only when its group's relative standard
 * deviation, in percent, reaches the C022417 limit and its own distance from the average reaches
 * the standard deviation. Rows go into the pds_quote_dispersion component according to the log
 * type, and the verdict, de-duplicated supplier names and detail count go to setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCalculateUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * 报价离散性检测
 */
public class PdsConformControlQuoteDispersion implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // 项目Id
        long projectId = context.getTargetObj().getLong("srcbillid");

        // 相对标准差 / 合理范围界限
        String rsdStr = PdsConformUtils.getCheckItemParamValue(context,"C022417", "20");
        // The limit is in percent, while rsd is a fraction, so rsd is multiplied by 100 before the
        // comparison.
        BigDecimal rsdLimit = PdsCommonUtils.object2BigDecimal(rsdStr);

        // 上下文分组数据
        Map<String, List<DynamicObject>> groupMap = PdsConformUtils.getGroupMap(context);

        // 结论
        String title = " ";
        long resultId = 0L;
        StringBuilder sb = new StringBuilder();
        // Number of detail rows finally saved; it stays 0 when there is nothing to check.
        int recCount = 0;

        // A null or empty group map skips the component entirely and yields UNNEEDCHECK.
        if (null == groupMap || groupMap.size() == 0) {
            // 没有记录，无需检查
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目无符合条件的评标结果记录，无需检查。",
                "PdsConformControlQuoteDispersion_4", "scm-pds-common");
        } else {

            // 检查结果
            boolean verifyResult = true;

            // "1" keeps only failing rows, "3" clears all rows once the verdict is known, and any
            // other value keeps every row.
            String logType = PdsConformUtils.getLogtype(context);

            // 合规性报告明细实体
            DynamicObject compObj = ComponentUtils.getOrCreateCompData(
                "pds_conformbill", SrmCommonUtil.getPkValue(context.getTargetObj()),
                "pds_quote_dispersion");
            PdsConformUtils.setCompDefaultValue(projectId, compObj);
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // Cleared so that each run replaces the previous detail rows.
            newRows.clear();

            // Supplier ids already named, so a supplier failing in several groups is listed once.
            Set<Long> supplierIdSet = new HashSet<>(); 

            // Every row of one map entry gets the same group number; numbering starts at 1 and
            // rises by one per entry.
            int group = 1;
            // With limit 20, avgvalue 100 and a standard deviation of 30, rsd is 0.3 and 30 ≥ 20.
            // A quote of 60 (distance 40) therefore fails, while 110 (distance 10) passes. With a
            // standard deviation of 15, 15 < 20 and no row in that group can fail. A zero average
            // sets rsd to 0, so the group fails only if the limit is 0 or less.
            BigDecimal hundred = new BigDecimal(100);

            // 按分组循环遍历
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {

                // 包件内标的按报价从小到大排序
                List<DynamicObject> rows = entry.getValue();
                // Only the first row's avgvalue is read, so after this ascending sort the group
                // average comes from the lowest-quoted row; the sort also fixes the order in which
                // detail rows are appended.
                PdsSortUtils.sortDynamicObjectList(rows, "bizamount");

                // 平均价
                BigDecimal avgvalue = rows.get(0).getBigDecimal("avgvalue");

                // 标准差
                BigDecimal stdDev = PdsCalculateUtils.calculateStandardDeviation(rows, avgvalue)
                    .setScale(10, RoundingMode.HALF_DOWN);

                // 相对标准差
                BigDecimal rsd = (avgvalue != null && avgvalue.compareTo(BigDecimal.ZERO) != 0)
                    ? stdDev.divide(avgvalue, 10, RoundingMode.HALF_DOWN) : BigDecimal.ZERO;

                // 遍历单个标的所有供应商
                for (int i = 0; i <= rows.size() - 1; i++) {

                    // 包件
                    long packageId = rows.get(i).getLong("package.id");

                    // 清单号
                    long purlistId = rows.get(i).getLong("purlist.purlist.id");

                    // 标的名称
                    String materialname = rows.get(i).getString("materialname");

                    // 供应商
                    long supplierId = rows.get(i).getLong("supplier.id");

                    // 标的报价
                    BigDecimal bizamount = rows.get(i).getBigDecimal("bizamount");

                    // 偏差
                    BigDecimal diffValue = (bizamount.subtract(avgvalue)).abs();

                    // 判断是否超出合理范围
                    boolean isUnPass = rsd.multiply(hundred).compareTo(rsdLimit) >= 0
                        && diffValue.compareTo(stdDev) >= 0;
                    // 日志类型为1时，只把不合格数据记录于实体
                    if (isUnPass || !"1".equals(logType)) {

                        // 初始化 检查记录实体对象
                        DynamicObject newRow = PdsConformUtils.createConformCompEntry(context,
                            newRows, "src_bidassess_biz", rows.get(i).getLong("id"), projectId);

                        // 写入新行
                        newRow.set("package_id", packageId);
                        // Every row repeats the group-level avgvalue, stddev and rsd alongside its
                        // own distance, so each entry shows the figures behind its verdict.
                        newRow.set("purlist_id", purlistId);
                        newRow.set("materialname", materialname);
                        newRow.set("supplier_id", supplierId);
                        newRow.set("bizamount", bizamount);
                        newRow.set("avgvalue", avgvalue);
                        newRow.set("diff", diffValue);
                        newRow.set("stddev", stdDev);
                        newRow.set("rsd", rsd);
                        newRow.set("group", group);

                        // 系统核验
                        if (isUnPass) {

                            newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                            // One failing row turns the whole project result to UNPASS.
                            verifyResult = false;

                            // add returns false for a supplier already listed, so each name is
                            // appended once, with '、' between names.
                            if (supplierIdSet.add(supplierId)) {
                                if (sb.length() > 0) {
                                    sb.append('、');
                                }
                                sb.append(rows.get(i).getString("supplier.name"));
                            }

                        } else {
                            newRow.set("sysresult", ConformResultEnums.PASS.getId());
                        }

                    }
                }
                group++;

            }

            // 检查是否通过
            if (verifyResult) {
                resultId = ConformResultEnums.PASS.getId();
                // The pass title shows the limit as rsdStr followed by a percent sign.
                title = String.format(
                    ResManager.loadKDString("本项目供应商报价的相对标准差均小于 %1$s%2$s。",
                        "PdsConformControlQuoteDispersion_1", "scm-pds-common"),
                    rsdStr, "%");
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = String.format(
                    ResManager.loadKDString("以下供应商报价的相对标准差 ≥ %1$s%2$s，且偏差≥标准差：",
                        "PdsConformControlQuoteDispersion_2", "scm-pds-common"),
                    rsdStr, "%");
                // Closes the failing-supplier list.
                sb.append('。');
            }

            // Log type 3 keeps the verdict but saves no detail rows, so recCount becomes 0.
            // Otherwise, rows stay in group order and then ascending bizamount, since newRows is
            // not re-sorted.
            if ("3".equals(logType)) {
                // 日志类型为3时，清空数据
                newRows.clear();
            }

            // 合规点细节记录总数
            recCount = newRows.size();

            // 保存
            PdsCommonUtils.saveDynamicObjects(compObj);
        }

        // 结果写入合规性报告
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);

    }

}
