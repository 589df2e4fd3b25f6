/*
 * Checks that the spread report configuration can be resolved. With no full configuration, it
 * marks the context failed without a message. With no display configuration, it shows a localized
 * tip and marks the context failed. Otherwise it leaves the context untouched.
 */
package kd.scm.pds.common.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class PdsSpreadConfigLoadHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        if (fullConfig == null) {
            context.setSucced(false);
            return;
        }
        if (fullConfig.getDisplayConfig() == null) {
            context.getView().showTipNotification(
                    ResManager.loadKDString("报表展示配置缺失。", "PdsSpreadConfigLoadHandler_0", "scm-pds-common"));
            context.setSucced(false);
        }
    }
}
