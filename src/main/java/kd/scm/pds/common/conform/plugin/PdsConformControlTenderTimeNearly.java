/*
 * Looks for bids in the same round submitted within a configured number of minutes of each other.
 * process takes the project's tender rows from PdsConformUtils.getSupplierTenderRows, sorts them
 * by billdate and compares each record with the next one. Every compared pair becomes two detail
 * rows sharing a group number on the pds_tendertime_nearly component data, both marked pass or
 * fail, and failing supplier pairs are joined into the summary passed to setConformCompResult. The
 * limit comes from check item C022407 with a default of 60 minutes.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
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
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * @描述 同一轮次下相邻供应商的投标时间间隔过近（可配置 默认60分钟内），需核查是否存在围标嫌疑
 */
public class PdsConformControlTenderTimeNearly implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        long projectId = context.getTargetObj().getLong("srcbillid");
        List<DynamicObject> supRows = PdsConformUtils.getSupplierTenderRows(context);
        // 投标记录按单据日期升序排列,相同轮次时，下一个减上一个
        PdsSortUtils.sortDynamicObjectList(supRows, "billdate");

        long resultId = 0;
        String title = "";
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // At least two records are needed to form one pair.
        if (null == supRows || supRows.size() < 2) {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            // 本项目无供应商投标记录，或记录数小于2，无需检查。
            title = ResManager.loadKDString("本项目无供应商投标记录，或记录数小于2，无需检查。",
                "PdsConformControlTenderTimeNearly_3", "scm-pds-common");
        } else {
            boolean isVerifyOk = true;
            String logType = PdsConformUtils.getLogtype(context);
            int timeDiffLimit = PdsCommonUtils.object2Integer(
                PdsConformUtils.getCheckItemParamValue(context, "C022407", "60"));
            // 获取合规附件业务数据
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_tendertime_nearly");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            newRows.clear();
            Set<String> supplierIdSet = new HashSet<>();
            // Only neighbours in the overall date order are compared, so two same-round bids with
            // a bid from another round between them are never paired.
            for (int i = 0; i <= supRows.size() - 2; i++) {
                // A missing round is treated as round "1".
                String turns1 = PdsCommonUtils.object2String(supRows.get(i).get("turns"), "1");
                String turns2 = PdsCommonUtils.object2String(supRows.get(i + 1).get("turns"), "1");
                Date beginDate = supRows.get(i).getDate("billdate");
                Date endDate = supRows.get(i + 1).getDate("billdate");
                // 略过无单据日期或轮次不同的记录
                if (null == beginDate || null == endDate || !turns1.equals(turns2)) {
                    continue;
                }
                long timeDiffs = endDate.getTime() - beginDate.getTime();
                // Milliseconds become whole minutes by truncation; a positive gap under a minute
                // is raised to 1, so only identical timestamps give 0. Example: 90 seconds gives
                // 1, and 59 minutes 59 seconds gives 59.
                int timeDiff = PdsCommonUtils.object2Integer(timeDiffs / 60 / 1000);
                if (timeDiff == 0 && timeDiffs > 0) {
                    timeDiff = 1;
                }
                // A gap equal to the limit still fails: with the default 60, a 60-minute gap fails
                // and a 61-minute gap passes.
                boolean isUnPass = timeDiff <= timeDiffLimit;
                if (!isUnPass && ("1".equals(logType))) {
                    continue;
                }
                long supplierId = supRows.get(i).getLong("supplier.id");
                long supplierId2 = supRows.get(i + 1).getLong("supplier.id");
                DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                    supRows.get(i).getDataEntityType().getName(), supRows.get(i).getLong("id"),
                    projectId);
                newRow.set("supplier_id", supplierId);
                newRow.set("billno", supRows.get(i).getString("billno"));
                newRow.set("turns", turns1);
                newRow.set("billdate", supRows.get(i).getDate("billdate"));
                newRow.set("timediff", timeDiff);
                // Both rows of a pair share group i + 1 and the same timediff; a record in the
                // middle of the list can appear in two groups.
                newRow.set("group", i + 1);

                DynamicObject newRow2 = PdsConformUtils.createConformCompEntry(context, newRows,
                    supRows.get(i + 1).getDataEntityType().getName(), supRows.get(i + 1).getLong("id"),
                    projectId);
                newRow2.set("supplier_id", supplierId2);
                newRow2.set("billno", supRows.get(i + 1).getString("billno"));
                newRow2.set("turns", turns2);
                newRow2.set("billdate", supRows.get(i + 1).getDate("billdate"));
                newRow2.set("timediff", timeDiff);
                newRow2.set("group", i + 1);

                // 同一轮次下相邻供应商的投标时间间隔不大于基准分钟，则提示疑似围标。
                if (isUnPass) {
                    newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                    newRow2.set("sysresult", ConformResultEnums.UNPASS.getId());
                    isVerifyOk = false;

                    // The key keeps the sorted order, so the same two suppliers in reversed order
                    // are listed again in the summary.
                    String supKey = PdsCommonUtils.buildString(supplierId, "_", supplierId2);
                    if (supplierIdSet.add(supKey)) {
                        if (sb.length() > 0) {
                            sb.append('、');
                        }
                        sb.append(supRows.get(i).getString("supplier.name")).append('_');
                        sb.append(supRows.get(i + 1).getString("supplier.name"));
                    }
                }
                // 以上都不满足则为校验通过
                else {
                    newRow.set("sysresult", ConformResultEnums.PASS.getId());
                    newRow2.set("sysresult", ConformResultEnums.PASS.getId());
                }
            }
            // 校验通过
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                // 本项目供应商报价时间差异均在%1$s分钟以上。
                title =
                    String.format(ResManager.loadKDString("本项目供应商报价时间差异均在%1$s分钟以上。",
                        "PdsConformControlTenderTimeNearly_1", "scm-pds-common"), timeDiffLimit);
            }
            // 校验不通过
            else {
                resultId = ConformResultEnums.UNPASS.getId();
                // 以下供应商报价时间差异在%1$s分钟以内：
                title =
                    String.format(ResManager.loadKDString("以下供应商报价时间差异在%1$s分钟以内：",
                        "PdsConformControlTenderTimeNearly_2", "scm-pds-common"), timeDiffLimit);
                sb.append('。');
            }
            // 日志类型为3时，不保留明细行
            if ("3".equals(logType)) {
                newRows.clear();
            }
            // Counted after the log type "3" clear, so that mode reports zero rows; under log type
            // "1" only failing pairs, two rows each, are counted.
            count = newRows.size();
            // 保存子表信息
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        // Reached on both branches, so a project with fewer than two records still gets an
        // unneeded-check result.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }
}
