/*
 * Extension point for filling registered-supplier contact details into a PdsLinkManContext through
 * the same process call.
 */
package kd.scm.pds.common.suplinkman;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取注册供应商联系人信息接口
 */
@SdkPublic
public interface IPdsRegLinkManHandler extends IExtendPlugin {

	public void process(PdsLinkManContext context);
}
