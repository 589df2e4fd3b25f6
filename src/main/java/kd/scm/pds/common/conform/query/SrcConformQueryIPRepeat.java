/*
 * Runs the supplier IP duplicate check by passing one shared context to the extension plugins
 * registered under the IPdsSupplierIPVerify key, then marks verification as failed if any of them
 * left a message.
 */
package kd.scm.pds.common.conform.query;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 供应商IP重复检查
 *
 */
public class SrcConformQueryIPRepeat implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 检查IP重复的确认
     */
    @Override
    public void process(ExtPluginContext context) {
        verifySupplierIP(context);
    }

    /**
     * 执行供应商IP重复校验的扩展插件
     * 
     * @param context 上下文
     */
    protected void verifySupplierIP(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin("IPdsSupplierIPVerify", context, true);
        // 存在IP重复消息时校验不通过
        if (null != context.getMessage() && context.getMessage().length() > 0) {
            context.setVerifyOk(false);
        }
    }
}
