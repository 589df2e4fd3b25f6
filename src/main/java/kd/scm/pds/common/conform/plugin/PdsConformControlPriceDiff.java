/*
 * Checks each qualifying quoted line of a sourcing project against a price-difference limit, then
 * writes compliance detail rows and an overall result. process reads the project id and two
 * check-item parameters. It loads src_purlistf7 rows filtered by project and entry status, and
 * optionally by evaluation result, then compares each row's absolute pricerate with the limit.
 * Rows are copied into the pds_conformdiff component's entry collection according to the log type.
 * Failing suppliers are joined into a de-duplicated name list, and the conclusion, that list and
 * the detail count go to PdsConformUtils.setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * Extension handler driven by an ExtPluginContext whose target object supplies the project id
 * through srcbillid and the key of the compliance bill used for component data.
 */
public class PdsConformControlPriceDiff implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // 项目Id
        long projectId = context.getTargetObj().getLong("srcbillid");

        // 1:符合以下条件的供应商纳入核验范围 
        String resultType = PdsConformUtils.getCheckItemParamValue(context,"C022401", "1");

        // 价差率 合理范围
        String valueStr = PdsConformUtils.getCheckItemParamValue(context,"C022402", "10");
        // The limit is a plain percentage number compared directly with pricerate. With 10, a row
        // passes while |pricerate| ≤ 10: -12 becomes 12 and fails, while exactly 10 passes because
        // the test is strictly greater.
        BigDecimal baseValue = PdsCommonUtils.object2BigDecimal(valueStr);

        // 结论
        String title = " ";
        // These keep their initial values only until one of the three outcomes below sets them;
        // count stays 0 when no rows match.
        long resultId = 0L;
        // Collects failing supplier names separated by '、'; it stays empty on pass and ends with
        // '。' on failure.
        StringBuilder sb = new StringBuilder();
        int count = 0;

        // 查询条件
        QFilter qfilters = new QFilter("project", "=", projectId);
        // 条件：标的状态为C、D、E、F
        qfilters.and("entrystatus", "in",
            PdsCommonUtils.buildSet("C", "D", "E", "F"));
        // 核验范围：符合以下条件的供应商纳入核验范围
        if ("1".equals(resultType)) {
            // 条件：评标结果属于参数指定的结果值集合
            qfilters.and("result", "in", PdsParameterUtils.getResultValueSet());
        }

        // 查询的字段
        String selectFields = "id,suppliertype,supplier,purlist,pricerate";

        // 查询标的报价
        DynamicObject[] rows =
            BusinessDataServiceHelper.load("src_purlistf7", selectFields,
                qfilters.toArray());

        // 如果为空则无需检查
        if (null == rows || rows.length == 0) {
            // With no matching rows, the detail component is neither touched nor saved; only the
            // UNNEEDCHECK result is written.
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目无符合条件的标的，无需检查。",
                "PdsConformControlPriceDiff_2", "scm-pds-common");
        } else {

            // 检查结果
            boolean isVerifyOk = true;

            // "1" records only failing rows, "3" computes the verdict but discards all detail rows
            // before saving, and any other value records every row.
            String logType = PdsConformUtils.getLogtype(context);

            // 合规性报告明细实体
            DynamicObject compObj = ComponentUtils.getOrCreateCompData(
                "pds_conformbill", SrmCommonUtil.getPkValue(context.getTargetObj()),
                "pds_conformdiff");
            // The collection is cleared so that rerunning the check replaces earlier entries
            // instead of appending to them.
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // 清空数据
            newRows.clear();

            // Keyed by supplier id, so a supplier failing on several lines is named only once.
            Set<Long> supplierIdSet = new HashSet<>();// 仅限 UNPASS的供应商

            // 写入报告实体
            for (DynamicObject row : rows) {

                // 取绝对值进行比较
                BigDecimal priceRate = row.getBigDecimal("pricerate").abs();

                // 比较偏差率，判断是否超出合理范围
                boolean isUnPass = priceRate.compareTo(baseValue) > 0;

                // 日志类型为1时，只把不合格数据记录于实体
                if (isUnPass || !"1".equals(logType)) {

                    // 初始化 检查记录实体对象
                    DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                        "src_analysetool", row.getLong("id"), projectId);
                    newRow.set("supplier_id", row.getLong("supplier.id"));
                    newRow.set("purlist_id", row.getLong("purlist.id"));

                    // The signed rate is stored, not the absolute value used for the test. The
                    // descending sort later therefore orders +15, +5, -12, even though -12 failed.
                    newRow.set("pricerate", row.getBigDecimal("pricerate"));

                    // 系统核验
                    if (isUnPass) {

                        newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                        // A single failing row is enough to make the whole project UNPASS.
                        isVerifyOk = false;

                        // 不合格的供应商去重后拼接
                        if (supplierIdSet.add(row.getLong("supplier.id"))) {
                            if (sb.length() > 0) {
                                sb.append('、');
                            }
                            sb.append(row.getString("supplier.name"));
                        }

                    } else {
                        newRow.set("sysresult", ConformResultEnums.PASS.getId());
                    }
                }

            }

            // 检查是否通过
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                // valueStr and a literal percent sign fill the two placeholders, so 10 shows as
                // ±10%.
                title = String.format(
                    ResManager.loadKDString("本项目供应商标的价差率均在合理范围内(±%1$s%2$s)。",
                        "PdsConformControlPriceDiff_1", "scm-pds-common"),
                    valueStr, "%");
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = String.format(
                    ResManager.loadKDString("以下供应商价差率不在合理范围内(±%1$s%2$s)：",
                        "PdsConformControlPriceDiff_0", "scm-pds-common"),
                    valueStr, "%");
                // Terminates the failing-supplier list that follows the title.
                sb.append('。');
            }

            // Clearing happens after the verdict is fixed, so log type 3 still reports pass or
            // fail but with a detail count of 0 and nothing to sort.
            if ("3".equals(logType)) {
                // 日志类型为3时，清空数据
                newRows.clear();
            }

            // 合规点细节记录总数
            count = newRows.size();

            // 执行排序
            PdsSortUtils.sortDynamicObjectCollection(newRows, "pricerate desc");

            // 保存合规性报告明细实体
            PdsCommonUtils.saveDynamicObjects(compObj);
        }

        // 写入结果表
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }

}
