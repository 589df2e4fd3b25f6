/*
 * Runs one conformity check item that fails a sourcing project when too large a share of its
 * distinct suppliers has a result in the configured result set. process reads two check-item
 * parameters: a percentage threshold and a minimum supplier count. It then queries the project's
 * purchase-list rows and skips the rate check when there are fewer distinct suppliers than that
 * minimum. Otherwise it rebuilds the pds_winning_rate component of the conform bill, writes one
 * summary entry when the log type is "2" or the check fails, and saves the component. Both paths
 * end in setConformCompResult with the title, message builder, result id and entry count.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.constant.PdsDocConstant;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * 控制整体中标率
 */
public class PdsConformControlWinningRate implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 业务点外部插件处理方法
     */
    @Override
    public void process(ExtPluginContext context) {
        long projectId = context.getTargetObj().getLong("srcbillid");
        // Threshold as a percentage string, default "90"; the raw string is also inserted into the
        // result titles, so it is kept next to its BigDecimal form.
        String valueStr = PdsConformUtils.getCheckItemParamValue(context, "C022411", "90");
        BigDecimal baseValue = PdsCommonUtils.object2BigDecimal(valueStr);
        // Minimum number of distinct suppliers, default 5; below it the rate is not evaluated.
        int baseSupNum = PdsCommonUtils.object2Integer(
                PdsConformUtils.getCheckItemParamValue(context, "C022412", "5"));
        String title = "";
        long resultId = 0L;
        StringBuilder sb = new StringBuilder();
        int recCount = 0;
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Only rows in entry status C, D, E or F count, both for the supplier total and for the
        // rate.
        qfilter.and("entrystatus", "in", PdsCommonUtils.buildSet("C", "D", "E", "F"));
        String selectFields = "id,suppliertype,supplier.id,result";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilter.toArray());
        // Suppliers are counted by distinct id, so one supplier with several list rows counts
        // once; for example, rows for suppliers 1, 1 and 2 give count 2.
        int count = (int)rows.stream().map(e->e.getLong("supplier.id")).distinct().count();
        // With the default minimum of 5, a project with 4 distinct suppliers gets the no-check
        // result, and its component data is not touched.
        if (null == rows || rows.size() == 0 || count < baseSupNum) {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = String.format(ResManager.loadKDString(
                    "本项目无供应商投标，或有效供应商数(%1$s)小于基准供应商数(%2$s)，无需检查。",
                    "PdsConformControlWinningRate_0", "scm-pds-common", new Object[0]), count, baseSupNum);
        } else {
            boolean isVerifyOk = true;
            String logType = PdsConformUtils.getLogtype(context);
            DynamicObject compObj =
                    ComponentUtils.getOrCreateCompData("pds_conformbill",
                            SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_winning_rate");
            DynamicObjectCollection newRows =
                    compObj.getDynamicObjectCollection(PdsDocConstant.ENTRY);
            // Entries from an earlier run are cleared, so the component holds only this run's
            // summary row.
            newRows.clear();
            Set<String> resultSet = PdsParameterUtils.getResultValueSet();
            // The numerator uses the same distinct-supplier rule, limited to rows whose result is
            // in the result set, so count2 never exceeds count.
            int count2 = (int)rows.stream().filter(e->resultSet.contains(e.getString("result")))
                    .map(e->e.getLong("supplier.id")).distinct().count();
            // rows is non-empty here, so count is at least 1 and the division never divides by
            // zero; for example, 9 of 10 suppliers gives 0.9000000000.
            BigDecimal rate = new BigDecimal(count2).divide(new BigDecimal(count), 10, RoundingMode.HALF_DOWN);
            // Reaching the threshold fails the check: 0.9 × 100 = 90 compared with 90 gives 0, so
            // a rate of exactly 90% under the default is UNPASS.
            boolean isUnPass = rate.multiply(new BigDecimal(100)).compareTo(baseValue) >= 0;
            // A summary row is written on every failure, and on a pass only when the log type is
            // "2".
            if ("2".equals(logType) || isUnPass) {
                DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                        "src_analysetool", 0L, projectId);
                newRow.set("count", count);
                newRow.set("count2", count2);
                newRow.set("rate", rate);
                if (isUnPass) {
                    newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                    isVerifyOk = false;
                } else {
                    newRow.set("sysresult", ConformResultEnums.PASS.getId());
                }
            }
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                title = String.format(ResManager.loadKDString("本项目供应商整体中标率小于 %1$s%2$s。",
                        "PdsConformControlWinningRate_1", "scm-pds-common", new Object[0]),
                        valueStr, "%");
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = String.format(ResManager.loadKDString("本项目供应商整体中标率 ≥ %1$s%2$s",
                        "PdsConformControlWinningRate_2", "scm-pds-common", new Object[0]),
                        valueStr, "%");
                // The message builder gets content only on failure; on a pass it stays empty.
                sb.append('。');
            }
            // Log type "3" drops the summary row after the result is decided, so the saved
            // component is empty and recCount is 0, while resultId still reflects the check.
            if ("3".equals(logType)) {
                newRows.clear();
            }
            recCount = newRows.size();
            // Saved in every evaluated case, including when the entries were cleared.
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        // In the no-check branch sb is empty and recCount stays 0.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);
    }

}
