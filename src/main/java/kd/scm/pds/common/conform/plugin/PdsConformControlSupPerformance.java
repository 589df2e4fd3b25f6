/*
 * Checks whether any supplier returned by PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds has
 * a srm_improve bill with billstatus C, dated inside the configured period, whose confirmstatus is
 * not E. process reads the period parameter and queries those bills. It then rebuilds the
 * pds_conformperformance component entries on the conform bill, saves them, and passes a title,
 * the joined supplier names, a result id and the entry count to
 * PdsConformUtils.setConformCompResult. With no suppliers, nothing is queried or saved and the
 * check is reported as not needed.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 一致性控制（供应商绩效改善）
 */
public class PdsConformControlSupPerformance implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // projectId is the target bill's srcbillid and is written into every component entry
        // created below.
        long projectId = (context.getTargetObj().getLong("srcbillid"));
        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        
        Set<Long> supplierIdSet = new HashSet<Long>();
        // In the no-supplier branch, sb stays empty and count stays 0, so the final result call
        // gets no names and a zero count.
        long resultId = 0L;
        String title = "";
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        // 需检查：根据选择的供应商查询,为空则无需校验
        if (null != supplierIds && supplierIds.size() != 0) {
            
            // Starts true and turns false at the first failing bill, so an empty query result
            // passes.
            boolean isVerifyOk = true;
            // The log type decides how much detail is kept: "1" keeps only failing rows, "3" drops
            // all rows after the result is decided, and any other value keeps every row.
            String logType = PdsConformUtils.getLogtype(context);
            
            // 改善周期-几个月内
            int months = PdsCommonUtils.object2Integer(PdsConformUtils.getCheckItemParamValue(context, "C022419", "12"));
            
            // 筛选条件：供应商+单据状态+单据日期
            QFilter qfilters = new QFilter("supplier", "in", supplierIds);
            qfilters.and("billstatus", "=", "C");
            // Check item C022419 gives the number of months and defaults to "12"; with 12, only
            // bills dated on or after twelve months before the current server time are included.
            Date beginDate = DateUtil.addMonth(TimeServiceHelper.now(), -months);
            qfilters.and("billdate", ">=", beginDate);
            
            String selectFields = "id,supplier.id,supplier.name,improvetype.id,subject,confirmstatus,billno,billdate";
            // A plain query returns flat rows, so related supplier and improve-type values are
            // read through dotted field names such as supplier.id.
            DynamicObjectCollection rows = QueryServiceHelper.query("srm_improve", selectFields, qfilters.toArray());
            
            // Fetches or creates the component record keyed by the conform bill's primary key; its
            // entryentity collection holds one detail row per reported bill.
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                    SrmCommonUtil.getPkValue((context.getTargetObj())), "pds_conformperformance");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            newRows.clear();  // 清除再新增，避免重复提交则重复写入
            
            for (DynamicObject row : rows) {
                // A null confirmstatus also fails, because "E".equals(null) is false.
                boolean isUnPass = !"E".equals(row.getString("confirmstatus"));  // 确认状态不为E则不通过
                
                // 根据返回日志类型决定是否显示结果
                if (isUnPass || !"1".equals(logType)) {
                    // Each entry points back to the improvement bill id and the project id.
                    DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                            "srm_improve", row.getLong("id"), projectId);
                    newRow.set("supplier_id", row.getLong("supplier.id"));
                    newRow.set("improvetype_id", row.getLong("improvetype.id"));
                    newRow.set("confirmstatus", row.getString("confirmstatus"));
                    newRow.set("billno", row.getString("billno"));
                    newRow.set("billdate", row.getDate("billdate"));
                    newRow.set("subject", row.getString("subject"));
                    
                    if (isUnPass) {
                        newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                        isVerifyOk = false;
                        
                        // add returns false for a supplier that is already listed, so a supplier
                        // with several failing bills is named once; names are joined with '、', for
                        // example A、B.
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
            
            // The overall result depends only on isVerifyOk, not on how many entries were kept.
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                title = ResManager.loadKDString("本项目无供应商在绩效改善中。",
                        "PdsConformControlSupPerformance_2", "scm-pds-common", new Object[0]);
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = ResManager.loadKDString("以下供应商在绩效改善中：",
                        "PdsConformControlSupPerformance_1", "scm-pds-common", new Object[0]);
                // The full stop closes the name list only on failure; on a pass, sb stays empty.
                sb.append('。');
            }

            // 日志类型为3时不保留明细
            if ("3".equals(logType)) {
                newRows.clear();
            }
            
            // Counted after the log-type trimming, so the count is 0 when the log type is "3".
            count = newRows.size();

            // Saved after the trimming, so the stored entries match the reported count.
            PdsCommonUtils.saveDynamicObjects(compObj);
        } else {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目未邀请供应商，无需检查。",
                    "PdsConformControlSupPerformance_0", "scm-pds-common", new Object[0]);
        }
        
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }

}
