package kd.scm.pds.common.tndaudit;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源协同单审核事件扩展接口
 *
 */
@SdkPublic
public interface ITndBillAuditHandler extends IExtendPlugin {
	/**
	 * 审核事件处理
	 * 
	 * @param context 审核上下文信息
	 */
	void process(TndBillAuditContext context);
}
