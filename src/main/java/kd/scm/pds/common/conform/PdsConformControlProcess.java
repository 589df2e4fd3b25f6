/*
 * Compliance processing extension handler. It resolves the compliance bill (pds_conformbill) from
 * the context and loads the project bill it refers to. Only while the compliance bill is in saved
 * status does it build result entries, run the checks and set the system and final results. It
 * then attempts auto-audit, saves the bill and sends a compliance message.
 */
package kd.scm.pds.common.conform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 合规管控-合规处理扩展点
 *
 */
public class PdsConformControlProcess implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject targetObj = context.getSourceObj();
        // The source object takes priority. Without it, the compliance bill is reloaded by the
        // target object's id.
        if (null == targetObj && null != context.getTargetObj()) {
            targetObj = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(context.getTargetObj().getLong("id")), "pds_conformbill");
        }
        if (null == targetObj) {
            return;
        }

        context.setTargetObj(targetObj);

        // The project bill is loaded by the compliance bill's srcbillid, using bizobject.number as
        // the entity name. It is stored on the context even when the status check below stops
        // processing.
        DynamicObject projectObj = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(context.getTargetObj().getLong("srcbillid")),
                        context.getTargetObj().getString("bizobject.number"));
        context.setProjectObj(projectObj);

        if (!BillStatusEnum.SAVE.getVal().equals(targetObj.getString("billstatus"))) {
            return;
        }

        PdsConformUtils.createTpl_ResultEntry(context);
        // 执行合规检查
        PdsConformUtils.conformCheck(context);

        PdsConformUtils.setConformStatus(context, "sysresult");
        PdsConformUtils.setConformStatus(context, "result");
        PdsConformUtils.autoAudit(context);
        // 保存合规检查结果
        PdsCommonUtils.saveDynamicObjects(context.getTargetObj());
        // 发送合规消息
        PdsConformUtils.sendConformMessage(context);
    }
}
