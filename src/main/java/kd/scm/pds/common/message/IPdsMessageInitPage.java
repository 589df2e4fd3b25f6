/*
 * The facade reuses this contract for template, page, portal, publisher, supplier and visibility
 * initialization.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 	初始化页面接口
 *
 */
@SdkPublic
public interface IPdsMessageInitPage extends IExtendPlugin {
	
	void process(PdsMessageContext context);
	
}
