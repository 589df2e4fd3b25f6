/*
 * Extension handler for conformity checking. If the current bill is itself a check bill, it
 * becomes both source and target; otherwise a check bill is created when none exists yet. The
 * check runs only when a target is set and that target is still in SAVE status.
 */
package kd.scm.pds.common.conform;

import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 符合性检出触发，生成符合性检查单，并检出触发
 */
public class PdsConformControlCheckOp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if ("pds_conformbill".equals(context.getBillObj().getDataEntityType().getName())) {
            context.setTargetObj(context.getBillObj());
            context.setSourceObj(context.getBillObj());
        } else {
            // 检查单未存在，生成检查单
            if (!PdsConformUtils.isExistConformBill(context)) {
                PdsConformUtils.conformCreateBill(context);
            }
        }
        // 检出操作
        if (null != context.getTargetObj()
            && BillStatusEnum.SAVE.getVal().equals(context.getTargetObj().getString("billstatus"))) {
            PdsConformUtils.conformProcess(context);
        }
    }

}
