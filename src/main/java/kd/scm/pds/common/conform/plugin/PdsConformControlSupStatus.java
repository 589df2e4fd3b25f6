/*
 * Checks the status of each supplier returned by
 * PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds against bd_supplier. A supplier fails when
 * its supplier_status id equals one of two hard-coded ids, or when its enable field is "0".
 * process queries the suppliers, rebuilds the pds_conformstatus component entries, saves them, and
 * reports the title, names, result id and entry count through setConformCompResult. With no
 * suppliers, the check is reported as not needed.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 一致性控制（供应商退出、失效或禁用）
 */
public class PdsConformControlSupStatus implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public void process(ExtPluginContext context) {
        long projectId = (context.getTargetObj().getLong("srcbillid"));
        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        
        String title = "";
        long resultId = 0L;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        // 需检查：根据选择的供应商查询
        if (null != supplierIds && supplierIds.size() != 0) {
            
            boolean isVerifyOk = true;
            String logType = PdsConformUtils.getLogtype(context);
            // Filters by supplier primary key, so an id with no bd_supplier record yields no row
            // and can neither fail nor add an entry.
            QFilter qfilters = new QFilter("id", "in", supplierIds);
            String selectFields = "id,name,supplier_status.id,supplier_status.name,enable";
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_supplier", selectFields, qfilters.toArray());
            
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                    SrmCommonUtil.getPkValue((context.getTargetObj())), "pds_conformstatus");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            newRows.clear();
            
            for (DynamicObject row : rows) {
                long statusId = row.getLong("supplier_status.id");  // 供应商状态
                // enable is compared as a string; only an exact "0" fails, and a null value
                // passes.
                String enable = row.getString("enable");
                
                // 状态为两个预置的退出/失效状态之一，或已禁用，则不通过
                boolean isUnPass = ((statusId == 880834131733251072L) || (statusId == 880835708355347456L)
                        || ("0".equals(enable)));
                
                // 根据返回日志类型决定是否显示结果
                if (isUnPass || !"1".equals(logType)) {
                    // The entry's source is the supplier itself, so its source id and supplier_id
                    // are the same value.
                    DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                            "bd_supplier", row.getLong("id"), projectId);
                    newRow.set("supplier_id", row.getLong("id"));
                    newRow.set("supplier_status_id", row.getLong("supplier_status.id"));
                    newRow.set("enable", row.getString("enable"));
                    if (isUnPass) {
                        newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                        isVerifyOk = false;

                        // Failing supplier names are joined with '、' and, on failure, closed with
                        // '。' further down.
                        if (sb.length() > 0) {
                            sb.append('、');
                        }
                        sb.append(row.getString("name"));
                    } else {
                        newRow.set("sysresult", ConformResultEnums.PASS.getId());
                    }
                }
            }
            
            // Passes when no row failed, including when none of the ids matched a supplier.
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                title = ResManager.loadKDString("本项目无供应商已退出、已失效或已禁用。", "PdsConformControlSupStatus_2",
                        "scm-pds-common", new Object[0]);
            } else {
                title = ResManager.loadKDString("供应商已退出、已失效或已禁用：", "PdsConformControlSupStatus_1",
                        "scm-pds-common", new Object[0]);
                resultId = ConformResultEnums.UNPASS.getId();
                sb.append('。');
            }

            // 日志类型为3时不保留明细
            if ("3".equals(logType)) {
                // The result is already decided; this only drops the stored detail when the log
                // type is "3".
                newRows.clear();
            }
            
            // Counted after the trimming, so the count is 0 when the log type is "3".
            count = newRows.size();

            // Saved after the trimming, so the stored entries match the reported count.
            PdsCommonUtils.saveDynamicObjects(compObj);
        } else {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目未邀请供应商，无需检查。",
                    "PdsConformControlSupStatus_0", "scm-pds-common", new Object[0]);
        }
        
        // All branches end here, each with its own title, names, result id and count.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }

}
