/*
 * Checks the send types set for the source bill type. It shows an error when none are set.
 * Otherwise it checks each send type's template through PdsMessageFacade and stops at the first
 * failure.
 */
package kd.scm.pds.common.message.verify;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.message.IPdsMessageVerify;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 检查”发送方式“
 */
public class PdsMessageVerifySendType implements IPdsMessageVerify {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		// 检查“发送方式”非空验证
		verifySendType(context);
	}

	private void verifySendType(PdsMessageContext context) {

		Map<String, String> sendTypeMap = PdsMessageUtils.getSendTypeBySrcBillType(context);
		// An empty map shows the error and skips the template checks.
		if (sendTypeMap.size() == 0) {
			this.showErrMsg(context,ResManager.loadKDString("请选择发送方式。", "PdsMessageVerifySendType_0", "scm-pds-common",new Object[0]));
			return;
		}

		for (Map.Entry<String, String> entry : sendTypeMap.entrySet()) {
			// The first failed entry marks the context as not verified, and later entries are not
			// checked.
			if (!PdsMessageFacade.verifySendTypeTpl(context, entry.getKey(), entry.getValue())) {
				context.setVerifyOk(false);
				return;
			}

		}
	}
}
