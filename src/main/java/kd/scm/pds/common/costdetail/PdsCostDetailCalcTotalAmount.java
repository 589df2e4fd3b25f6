/*
 * Recomputes and saves the header total of a cost-detail bill. process first deletes stored
 * cost-model component rows for this purchase list and entity whose entity key is no longer in the
 * bill's template component list. It then sums amount or taxamount over the top-level
 * pds_costdetailentryf7 rows for the bill's project and purchase list, skipping rows marked
 * uncost. Finally it writes the sum to sumamount or sumtaxamount and saves the bill. A taxtype of
 * "2" picks the tax-exclusive fields at both the summing and the writing step, so both sides use
 * the same field family.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 费用明细，计算合计金额
 *
 */
public class PdsCostDetailCalcTotalAmount implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 无效数据删除
        deleteInValidData(context);

        // 计算汇总
        BigDecimal sumAmount = calcTotalAmount(context);

        // 字段赋值
        setTotalAmount(context, sumAmount);
    }

    /**
     * 计算合计金额
     */
    protected BigDecimal calcTotalAmount(ExtPluginContext context) {
        // 查询所有有效的父行数据
        long projectId = context.getBillObj().getLong("project.id");
        long purlistId = context.getBillObj().getLong("purlist.id");
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("purlist", "=", purlistId);
        // parententryid 0 restricts the sum to top-level rows, so child rows are not added
        // alongside their parents.
        qfilter.and("parententryid", "=", 0);
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_costdetailentryf7", "amount,taxamount,uncost", qfilter.toArray());

        // 计算汇总金额
        BigDecimal sumAmount = BigDecimal.ZERO;
        String amountField = "amount";
        if (!("2".equals(context.getBillObj().getString("taxtype")))) {
            amountField = "taxamount";
        }
        // Example: top-level rows of 100, 40 (uncost) and 60 give 160; an empty query result
        // leaves the total at zero.
        for (DynamicObject row : rows) {
            if (row.getBoolean("uncost")) {
                // 不计入费用
                continue;
            }
            sumAmount = sumAmount.add(row.getBigDecimal(amountField));
        }
        return sumAmount;
    }

    /**
     * 设置合计金额
     */
    protected void setTotalAmount(ExtPluginContext context, BigDecimal sumAmount) {
        if ("2".equals(context.getBillObj().getString("taxtype"))) {
            context.getBillObj().set("sumamount", sumAmount);
        } else {
            context.getBillObj().set("sumtaxamount", sumAmount);
        }
        // 保存
        PdsCommonUtils.saveDynamicObjects(context.getBillObj());
    }

    /**
     * 无效数据删除： 费用模型调价信息、供应商调价，有表头临时表存储，切换单据后，当前表单已选中费用模型存储的数据无效，删除
     */
    protected void deleteInValidData(ExtPluginContext context) {
        QFilter qfilter = new QFilter("parentid", "=", context.getBillObj().getString("purlist.id"));
        qfilter.and("pentitykey", "=", context.getEntityId());
        // The same filter is applied to all three component tables, so each loses its rows for
        // components that are outside the bill's current template list.
        qfilter.and("entitykey", "not in", TemplateUtil.getCompKeyList(context.getBillObj()));
        DeleteServiceHelper.delete("pds_costdetailcomp1", qfilter.toArray());
        DeleteServiceHelper.delete("pds_costdetailcomp2", qfilter.toArray());
        DeleteServiceHelper.delete("pds_costdetailcomp3", qfilter.toArray());
    }
}
