/*
 * Handles F7 filtering, property changes and tree clicks; the facade stores each event on the
 * context first.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 	一些交互操作接口  参数不同
 *
 */
@SdkPublic
public interface IPdsMessageInteractive extends IExtendPlugin {
	
	void process(PdsMessageContext context);
	
}
