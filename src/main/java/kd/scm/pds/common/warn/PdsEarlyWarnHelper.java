/*
 * Runs every registered IPdsEarlyWarnHandler extension against one shared context, in the order
 * the plugin factory returns them. With nothing registered it returns without touching the
 * context.
 */
package kd.scm.pds.common.warn;

import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 预警业务扩展入口：按顺序执行 IPdsEarlyWarnHandler 的所有扩展实现
 */
public class PdsEarlyWarnHelper {

    /**
     * All handlers share the context, so receiver ids one handler sets are seen by the next.
     *
     * @param context
     */
    public static void processEarlyWarnInfo(PdsEarlyWarnContext context) {
        List<IPdsEarlyWarnHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(IPdsEarlyWarnHandler.class.getSimpleName(), null);
        // A null list and an empty list both mean that no handler is registered.
        if (handlers == null || handlers.size() == 0) {
            return;
        }
        for (IPdsEarlyWarnHandler handler : handlers) {
            handler.process(context);
        }
    }
}
