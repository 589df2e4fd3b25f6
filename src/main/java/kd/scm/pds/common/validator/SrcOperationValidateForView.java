/*
 * Form plugin that runs the configured validators on the form's current bill before a "submit"
 * operation. If any validator fails, it cancels the submit and joins all failure messages into the
 * cancel text; other operations pass through unchanged.
 */
package kd.scm.pds.common.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcOperationValidateForView extends AbstractFormPlugin {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (!"submit".equals(operateKey)) {
			return;
		}
		DynamicObject billObj = this.getModel().getDataEntity(true);
		List<String> messageList = SrcCommonValidatorHelper.validate(billObj, this.getView().getEntityId(), operateKey,
				this.getView());
		// Null means no validators are configured and empty means all passed, so in both cases the
		// submit goes ahead.
		if (null != messageList && !messageList.isEmpty()) {
			args.setCancel(true);
			args.setCancelMessage(PdsCommonUtils.list2String(messageList));
		}
	}
}
