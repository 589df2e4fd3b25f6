/*
 * Pre-submit validator that blocks submission on compliance grounds. Bills with certain sourcing
 * types are exempt, and so are bills without compliance control. When no compliance bill exists
 * yet, it runs preprocessing once and fails if one still does not exist. Otherwise it fails when
 * the compliance result counts as unpassed.
 */
package kd.scm.pds.common.conform;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 合规风险检查
 * 的提交前校验器
 *
 */
public class PdsConformControlValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();

        // 指定寻源方式的单据不进行合规管控
        if (null != validatorData.getBillObj().getDataEntityType().getProperties().get("sourcetype")) {
            String sourceType = validatorData.getBillObj().getString("sourcetype.number");
            if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(),
                    SourceTypeEnums.DIRECT_PUR.getValue(),
                    SourceTypeEnums.INTERNAL_SALE.getValue(),
                    SourceTypeEnums.NET_PUR.getValue(),
                    SourceTypeEnums.INTERNAL_SALE.getValue()).
                    contains(sourceType)) {
                return;
            }
        }
        ExtPluginContext context = PdsConformUtils.createContext(validatorData);
        if (!PdsConformUtils.isNeedConformControl(context)) {
            return;
        }

        if (!PdsConformUtils.isExistConformBill(context)) {
            PdsConformUtils.conformPreProcess(context);

            // The check is repeated after preprocessing, which may create the compliance bill. A
            // failure here returns before the pass check.
            if (!PdsConformUtils.isExistConformBill(context)) {
                sb.append(ResManager.loadKDString(
                        "当前项目需要进行合规风险检查，但未创建合规检查单，请通过：“合规风险检查”进行处理。", "PdsConformControlValidator_1",
                        "scm-pds-common", new Object[0]));
                validatorData.setMessage(sb.toString());
                validatorData.setSucced(false);
                return;
            }
        }

        // Reached only when a compliance bill exists, whether it existed before or was just
        // created.
        if (PdsConformUtils.isConformUnPass(context)) {
            sb.append(ResManager.loadKDString(
                    "当前项目未通过合规风险检查，请通过“合规风险查询”查看详情并进行确认处理。如果合规管控方案有调整，请进行重新检查。", "PdsConformControlValidator_3",
                    "scm-pds-common", new Object[0]));
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
            return;
        }
    }
}
