/*
 * Reminder validator for submission. When PdsConformUtils.isConformNeedTips reports a warning for
 * the bill, it sets a localized message pointing to the compliance risk query and marks validation
 * unsuccessful. Otherwise validatorData is left untouched.
 */
package kd.scm.pds.common.conform;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 合规风险检查
 * 的提交前提醒校验器
 *
 */
public class PdsConformControlValidatorWarning implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        ExtPluginContext context = PdsConformUtils.createContext(validatorData);

        if (PdsConformUtils.isConformNeedTips(context)) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("当前项目可能存在合规风险，请通过：业务查询-->合规风险查询，查看详情。", "PdsConformControlValidatorWarning_0",
                    "scm-pds-common", new Object[0]));
            validatorData.setMessage(sb.toString());
            // The result-fetch handler stores the same text as a verify message; here it is
            // reported as a failed validation instead.
            validatorData.setSucced(false);
        }
    }
}
