/*
 * PdsMessageFacade.initBaseInfo passes the shared context to every implementation's process, in
 * factory order.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取基础资料等信息
 */
@SdkPublic
public interface IPdsMessageInitBase extends IExtendPlugin {
	
	void process(PdsMessageContext context);
	
}
