/*
 * Result-fetch extension handler. When PdsConformUtils.isConformNeedTips reports a warning for the
 * context, it stores a localized message as the context's verify message; that message points the
 * user to the compliance risk query. Otherwise the context is left unchanged.
 */
package kd.scm.pds.common.conform;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 合规管控-合规结果获取扩展点
 *
 */
public class PdsConformControlGetResult implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (PdsConformUtils.isConformNeedTips(context)) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("当前项目可能存在合规风险，请通过：业务查询-->合规风险查询，查看详情。", "PdsConformControlGetResult_1",
                    "scm-pds-common", new Object[0]));
            context.setVerifyMessage(sb);
            return;
        }
    }
}
