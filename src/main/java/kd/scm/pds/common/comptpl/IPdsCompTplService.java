/*
 * Declares the hooks a component template service implements, one per form-plugin event, and each
 * hook receives the same context type. initParam runs at the start of every event, before the hook
 * for that event.
 */
package kd.scm.pds.common.comptpl;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 组件模板服务：组件单据插件各事件的公共处理
 */
@SdkPublic
public interface IPdsCompTplService extends IExtendPlugin {

    /**
     * 初始化参数（每个事件开始时调用）
     */
    void initParam(PdsCompTplContext context);

    void beforeBindData(PdsCompTplContext context);

    void afterBindData(PdsCompTplContext context);

    void propertyChanged(PdsCompTplContext context);

    void beforeDoOperation(PdsCompTplContext context);

    void afterDoOperation(PdsCompTplContext context);

    void beforeClose(PdsCompTplContext context);
}
