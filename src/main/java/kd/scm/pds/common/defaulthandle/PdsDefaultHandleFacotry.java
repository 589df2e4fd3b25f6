/*
 * Chooses the default-value handler: an extension plugin registered under IDefaultHandle's simple
 * name, or the built-in PdsDefaultHandle when none is found.
 */
package kd.scm.pds.common.defaulthandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 默认值处理工厂：取按 IDefaultHandle 注册的扩展插件，未注册时使用 PdsDefaultHandle。
 */
public class PdsDefaultHandleFacotry {

    /**
     * The constructor is private, so the class is used only through the static getService.
     */
    private PdsDefaultHandleFacotry() {
    }

    /**
     * Never null: the built-in handler is the fallback. The config object is handed to the
     * handler through the context, so it does not affect the choice here.
     */
    public static IDefaultHandle getService(DynamicObject defaultConfigObj) {
        IDefaultHandle handle = ExtPluginFactory.getInstance()
                .getExtPluginInstance(IDefaultHandle.class.getSimpleName(), PdsDefaultHandle.class.getName());
        return null == handle ? new PdsDefaultHandle() : handle;
    }
}
