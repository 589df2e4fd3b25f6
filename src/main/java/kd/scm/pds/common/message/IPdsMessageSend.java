/*
 * PdsMessageFacade calls process for portal to-do sending and for event notification.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 	发送接口
 *
 */
@SdkPublic
public interface IPdsMessageSend extends IExtendPlugin {
	
	void process(PdsMessageContext context);
	
}
