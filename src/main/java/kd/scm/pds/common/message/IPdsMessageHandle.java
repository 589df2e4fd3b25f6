/*
 * PdsMessageFacade calls process with the shared context for content rebuilding, tree data, entry
 * values and template values.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 信函内容处理接口（重构内容、构建树数据、设置模板值等）
 *
 */
@SdkPublic
public interface IPdsMessageHandle extends IExtendPlugin {
	
	void process(PdsMessageContext context);
	
}
