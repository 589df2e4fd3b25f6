/*
 * Looks for patterns among quotes by testing every three-quote combination within each group for
 * nearly equal steps or nearly equal ratios. For each entry from PdsConformUtils.getGroupMap, rows
 * are sorted by bizamount. Each positional triple i<j<k is first tested for an arithmetic pattern
 * measured against the group average and, failing that, for a geometric pattern built from
 * consecutive quote ratios. Each recorded triple adds three detail rows to the
 * pds_quote_regularity component, and each failing triple adds its supplier combination to the
 * name list. A configurable cap on recorded triples can stop the search early.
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
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

// 供应商报价规律性检测
public class PdsConformControlQuoteRegularity implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 项目Id
        long projectId = context.getTargetObj().getLong("srcbillid");

        // 规律值偏差率界限
        String rateDiffStr = PdsConformUtils.getCheckItemParamValue(context,"C022416", "1");
        // Compared with rateDiff × 100; with the value 1, a triple fails whenever its rateDiff is
        // at least 0.01.
        BigDecimal reteDiffLimit = PdsCommonUtils.object2BigDecimal(rateDiffStr);

        // 计算次数阈值
        int limitCount = PdsCommonUtils.object2Integer(
            ParamUtil.getParamObj("0DUM2+6E41IA", "conformcount"));

        // 上下文分组数据
        Map<String, List<DynamicObject>> groupMap = PdsConformUtils.getGroupMap(context);

        // 结论
        String title = " ";
        long resultId = 0L;
        StringBuilder sb = new StringBuilder();
        int recCount = 0;
        // Counts recorded triples toward the cap. Skipped zero-amount triples are not counted, and
        // neither are passing triples under log type 1.
        int calcCount = 0;

        // Only a null map leads to UNNEEDCHECK. An empty map runs no loops and ends with a PASS
        // verdict and no detail rows.
        if (null != groupMap) {
            // 检查结果
            boolean verifyResult = true;

            // "1" records only failing triples, "3" discards all detail rows after the verdict,
            // and any other value records every triple.
            String logType = PdsConformUtils.getLogtype(context);

            // 合规性报告明细实体-供应商报价规律性
            DynamicObject compObj = ComponentUtils.getOrCreateCompData(
                "pds_conformbill", SrmCommonUtil.getPkValue(context.getTargetObj()),
                "pds_quote_regularity");
            PdsConformUtils.setCompDefaultValue(projectId, compObj);
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // Cleared so that a rerun replaces the earlier detail rows.
            newRows.clear();

            // 相同供应商组合
            Set<String> supplierIdSet = new HashSet<>(); 

            BigDecimal hundred = new BigDecimal(100);

            // Rises once per recorded triple rather than per map entry, so the three rows of one
            // triple share a number starting at 1.
            int group = 1;

            // 按分组循环遍历
            groupLoop:
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {

                // 包件内标的按报价从小到大排序
                List<DynamicObject> rows = entry.getValue();
                // The ascending order gives bizamount1 ≤ bizamount2 ≤ bizamount3 in every triple,
                // and avgvalue is taken from the lowest-quoted row.
                PdsSortUtils.sortDynamicObjectList(rows, "bizamount");

                // 平均价
                BigDecimal avgvalue = rows.get(0).getBigDecimal("avgvalue");

                // 遍历单个标的所有供应商的三元组合
                for (int i = 0; i <= rows.size() - 3; i++) {

                    // i, j and k visit each positional triple once, n·(n−1)·(n−2)/6 in all; for
                    // example, 4 rows give 4 triples. Groups with fewer than 3 rows produce none,
                    // because the outer bound is negative.
                    for (int j = i + 1; j <= rows.size() - 2; j++) {

                        // Package, list number and material name are read from row i and copied
                        // onto all three detail rows of the triple.
                        for (int k = j + 1; k <= rows.size() - 1; k++) {

                            // 包件
                            long packageId = rows.get(i).getLong("package.id");

                            // 清单号
                            long purlistId = rows.get(i).getLong("purlist.purlist.id");

                            // 标的名称
                            String materialname = rows.get(i).getString("materialname");

                            long supplierId = rows.get(i).getLong("supplier.id");
                            long supplierId2 = rows.get(j).getLong("supplier.id");
                            long supplierId3 = rows.get(k).getLong("supplier.id");

                            // 标的报价
                            BigDecimal bizamount1 = rows.get(i).getBigDecimal("bizamount");
                            BigDecimal bizamount2 = rows.get(j).getBigDecimal("bizamount");
                            BigDecimal bizamount3 = rows.get(k).getBigDecimal("bizamount");

                            // 所有金额都不能为0，否则忽略这一组
                            if (avgvalue.compareTo(BigDecimal.ZERO) == 0
                                || bizamount1.compareTo(BigDecimal.ZERO) == 0
                                || bizamount2.compareTo(BigDecimal.ZERO) == 0
                                || bizamount3.compareTo(BigDecimal.ZERO) == 0) {
                                // Skips the triple without counting it toward the cap; this also
                                // keeps the divisions by avgvalue, bizamount1 and bizamount2 from
                                // dividing by zero.
                                continue;
                            }
                            // "0" means no pattern, "1" an arithmetic pattern and "2" a geometric
                            // one; the value stays "0" when both tests pass.
                            String regularity = "0";

                            // 1.等差性：三个供应商报价的等差偏差率
                            // 偏差率计算公式：1- |（第三个供应商金额- 第二个供应商金额）- （第二个供应商金额- 第一个供应商金额）| ÷ 平均价
                            BigDecimal diff1_2 = bizamount2.subtract(bizamount1);
                            BigDecimal diff2_3 = bizamount3.subtract(bizamount2);
                            // Quotes 90, 100 and 110 with avgvalue 100 give steps of 10 and 10, so
                            // |10−10|/100 = 0 and rateDiff = 1. Since 100 ≥ 1, the triple fails
                            // with regularity "1". The closer the two steps, the nearer rateDiff
                            // is to 1.
                            BigDecimal rateDiff = BigDecimal.ONE.subtract(
                                diff2_3.subtract(diff1_2).abs().divide(avgvalue, 10, RoundingMode.HALF_DOWN));
                            boolean isUnPass = rateDiff.multiply(hundred).compareTo(reteDiffLimit) >= 0;
                            if (isUnPass) {
                                regularity = "1";
                            } else {
                                // 2.等比性:倍率差 = 1 - | （第三个供应商倍率- 第二个供应商倍率） - （第二个供应商倍率 - 第一个供应商倍率）|
                                diff1_2 = bizamount2.divide(bizamount1, 10, RoundingMode.HALF_DOWN);
                                // The step variables are reused to hold ratios, so the rate field
                                // later holds differences for regularity "1" and ratios otherwise.
                                // Quotes 10, 100 and 1000 with avgvalue 370 fail the arithmetic
                                // test (1 − 810/370 ≈ −1.19), but both ratios are 10, so rateDiff
                                // is 1 and regularity becomes "2".
                                diff2_3 = bizamount3.divide(bizamount2, 10, RoundingMode.HALF_DOWN);
                                rateDiff = BigDecimal.ONE.subtract(diff2_3.subtract(diff1_2).abs());
                                isUnPass = rateDiff.multiply(hundred).compareTo(reteDiffLimit) >= 0;
                                if (isUnPass) {
                                    regularity = "2";
                                }

                            }

                            // 日志类型为1时，只把不合格数据记录于实体
                            if (isUnPass || !"1".equals(logType)) {

                                // 初始化 检查记录实体对象,供应商1
                                DynamicObject newRow =
                                    PdsConformUtils.createConformCompEntry(context, newRows,
                                        "src_bidassess_biz", rows.get(i).getLong("id"), projectId);

                                // 写入新行
                                newRow.set("package_id", packageId);
                                // All three rows of a triple carry the same avgvalue, ratediff,
                                // regularity and group, differing only in source row, supplier,
                                // amount and rate.
                                newRow.set("purlist_id", purlistId);
                                newRow.set("materialname", materialname);
                                newRow.set("supplier_id", supplierId);
                                newRow.set("bizamount", bizamount1);
                                newRow.set("avgvalue", avgvalue);
                                newRow.set("rate", diff1_2);
                                newRow.set("ratediff", rateDiff);
                                newRow.set("regularity", regularity);
                                newRow.set("group", group);

                                // 初始化 检查记录实体对象,供应商2
                                DynamicObject newRow2 =
                                    PdsConformUtils.createConformCompEntry(context, newRows,
                                        "src_bidassess_biz", rows.get(j).getLong("id"), projectId);

                                // 写入新行
                                newRow2.set("package_id", packageId);
                                newRow2.set("purlist_id", purlistId);
                                newRow2.set("materialname", materialname);
                                newRow2.set("supplier_id", supplierId2);
                                newRow2.set("bizamount", bizamount2);
                                newRow2.set("avgvalue", avgvalue);
                                // The second and third rows both store diff2_3 as their rate,
                                // while the first stores diff1_2.
                                newRow2.set("rate", diff2_3);
                                newRow2.set("ratediff", rateDiff);
                                newRow2.set("regularity", regularity);
                                newRow2.set("group", group);

                                // 初始化 检查记录实体对象,供应商3
                                DynamicObject newRow3 =
                                    PdsConformUtils.createConformCompEntry(context, newRows,
                                        "src_bidassess_biz", rows.get(k).getLong("id"), projectId);

                                // 写入新行
                                newRow3.set("package_id", packageId);
                                newRow3.set("purlist_id", purlistId);
                                newRow3.set("materialname", materialname);
                                newRow3.set("supplier_id", supplierId3);
                                newRow3.set("bizamount", bizamount3);
                                newRow3.set("avgvalue", avgvalue);
                                newRow3.set("rate", diff2_3);
                                newRow3.set("ratediff", rateDiff);
                                newRow3.set("regularity", regularity);
                                newRow3.set("group", group);

                                // 系统核验
                                if (isUnPass) {

                                    newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                                    newRow2.set("sysresult", ConformResultEnums.UNPASS.getId());
                                    newRow3.set("sysresult", ConformResultEnums.UNPASS.getId());
                                    // One failing triple makes the whole project UNPASS.
                                    verifyResult = false;

                                    // 相同的供应商组合只显示一次
                                    String supKey = PdsCommonUtils.buildString(supplierId, "_",
                                        supplierId2, "_", supplierId3);
                                    // The key follows position order i_j_k, so a combination is
                                    // listed once per distinct supplier order. Within a
                                    // combination, names are joined with '_', and combinations are
                                    // separated by '、'.
                                    if (supplierIdSet.add(supKey)) {
                                        if (sb.length() > 0) {
                                            sb.append('、');
                                        }
                                        sb.append(rows.get(i).getString("supplier.name")).append('_');
                                        sb.append(rows.get(j).getString("supplier.name")).append('_');
                                        sb.append(rows.get(k).getString("supplier.name"));
                                    }

                                } else {
                                    newRow.set("sysresult", ConformResultEnums.PASS.getId());
                                    newRow2.set("sysresult", ConformResultEnums.PASS.getId());
                                    newRow3.set("sysresult", ConformResultEnums.PASS.getId());
                                }
                                group++;
                                // Incremented only for recorded triples, after their rows are
                                // written.
                                calcCount++;

                                // 计算次数达到阈值就退出
                                if (limitCount > 0 && calcCount >= limitCount) {
                                    sb.append(ResManager.loadKDString("计算次数超过阈值，不再计算。",
                                        "PdsConformControlQuoteRegularity_5", "scm-pds-common"));
                                    // With a cap of 2, the second recorded triple triggers this
                                    // labelled break, which leaves all loops at once. The verdict
                                    // and save below still run on what was collected, and the cap
                                    // message stays in the list before any closing '。'.
                                    break groupLoop;
                                }
                            }
                        }
                    }
                }
            }

            // 检查是否通过
            if (verifyResult) {
                resultId = ConformResultEnums.PASS.getId();
                // The title shows the limit as rateDiffStr followed by a percent sign.
                title = String.format(
                    ResManager.loadKDString(
                        "本项目供应商报价未发现规律性，其规律值偏差率均大于 %1$s%2$s。",
                        "PdsConformControlQuoteRegularity_1", "scm-pds-common"),
                    rateDiffStr, "%");
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = String.format(
                    ResManager.loadKDString(
                        "以下供应商报价规律值偏差率 ≤ %1$s%2$s，可能存在规律性：",
                        "PdsConformControlQuoteRegularity_2", "scm-pds-common"),
                    rateDiffStr, "%");
                // Closes the list; if the cap was reached, this follows the cap message.
                sb.append('。');
            }

            // Log type 3 keeps the verdict but discards every detail row, so recCount becomes 0.
            if ("3".equals(logType)) {
                // 日志类型为3时，清空数据
                newRows.clear();
            }

            // 合规点细节记录总数
            recCount = newRows.size();

            // 保存
            PdsCommonUtils.saveDynamicObjects(compObj);
        } else {
            // 没有报价，无需检查
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            // Reached only when the group map is null.
            title = ResManager.loadKDString("本项目无符合条件的评标结果记录，无需检查。",
                "PdsConformControlQuoteRegularity_4", "scm-pds-common");
        }

        // 结果写入合规性报告
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);

    }

}
