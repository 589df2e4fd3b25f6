/*
 * Extension point whose implementations fill supplier contact details into the shared
 * PdsLinkManContext.
 */
package kd.scm.pds.common.suplinkman;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取供应商联系人信息接口
 */
@SdkPublic
public interface IPdsLinkManHandler extends IExtendPlugin {

	public void process(PdsLinkManContext context);
}
