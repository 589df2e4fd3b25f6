/*
 * The contract for filling a component view with default values taken from a context.
 */
package kd.scm.pds.common.defaulthandle;

import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * 默认值处理接口：把默认值配置填入组件视图。按本接口名注册扩展插件可替换默认实现。
 */
public interface IDefaultHandle extends IExtendPlugin {

    void handle(DefaultHandleContext context);
}
