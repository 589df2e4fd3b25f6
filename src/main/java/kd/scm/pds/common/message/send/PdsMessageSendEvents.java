/*
 * Runs follow-up operations on the "pds_noticesupplier" entity after a send or audit. Which
 * operations run depends on the source bill type. Each call passes the context's bill object as a
 * one-element array, with an option whose "isStrict" variable is set to "false".
 */
package kd.scm.pds.common.message.send;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.message.IPdsMessageSend;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 发送事件处理
 */
public class PdsMessageSendEvents implements IPdsMessageSend {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		// 发送事件
		this.sendEvents(context);
	}

	private void sendEvents(PdsMessageContext context) {

		String opKey = context.getOpKey();
		// Any operation key other than "send" or "audit" does nothing.
		if (!"send".equals(opKey) && !"audit".equals(opKey)) {
			return;
		}

		OperateOption option = OperateOption.create();
		// The same option object is passed to every operation executed below.
		option.setVariableValue("isStrict", "false");

		DynamicObject billObj = context.getBillObj();
		DynamicObject[] pdsNoticesuppliers = new DynamicObject[] { billObj };

		String billType = PdsMessageUtils.getSrcBillType(context);
		// "src_project" and "src_bidpublish" run one operation. "src_decision" runs three in a
		// fixed order: messages to suppliers, then to winning suppliers, then to failed suppliers.
		switch (billType) {
		case "src_project":
		case "src_bidpublish":
			OperationServiceHelper.executeOperate("sendinvite", "pds_noticesupplier",
					pdsNoticesuppliers, option);
			break;
		// 定标申请
		case "src_decision":
			// 定标投标信函发送
			OperationServiceHelper.executeOperate("sendmsgtosup", "pds_noticesupplier",
					pdsNoticesuppliers, option);
			// 定标中标信函发送
			OperationServiceHelper.executeOperate("sendmsgtowinsup", "pds_noticesupplier",
					pdsNoticesuppliers, option);
			// 定标落标信函发送
			OperationServiceHelper.executeOperate("sendmsgtofailsup", "pds_noticesupplier",
					pdsNoticesuppliers, option);
			break;
		// Other source bill types run no operation.
		default:
			break;
		}

	}
}
