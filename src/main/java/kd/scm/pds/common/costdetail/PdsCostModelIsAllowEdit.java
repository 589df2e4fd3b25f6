/*
 * Decides whether the cost-model button may be used and reports the result through the context's
 * verify flag. The view's entity, or its parent's, must be in the allowed set. For the online
 * bid-opening list the answer then depends only on bid status "C". src_vie_online and src_contract
 * are always refused. All other entities require bill status "A" plus extra checks that depend on
 * the parent entity.
 */
package kd.scm.pds.common.costdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 费用明细，费用模型按钮控制
 *
 */
public class PdsCostModelIsAllowEdit implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        context.setVerifyOk(isAllowEditCostModel(context.getView()));
    }

    /**
     * 判断是否允许编辑费用模型
     */
    public boolean isAllowEditCostModel(IFormView view) {
        String entityId = view.getEntityId();
        String pEntityId = view.getParentView().getEntityId();

        if (!PdsCostDetailUtils.allowSetCostModelEntitys().contains(entityId)
                && !PdsCostDetailUtils.allowSetCostModelEntitys().contains(pEntityId)) {
            // 非报价
            return false;
        }

        // 开标一览表，按开标状态判断
        if ("tnd_vie_online".equals(entityId)) {
            return "C".equals(view.getModel().getDataEntity().getString("bidstatusval"));
        } else if (!"src_vie_online".equals(entityId) && !"src_contract".equals(entityId)) {
            DynamicObject billObj = PdsCostDetailUtils.getbillObjFromView(view);
            // 单据状态，A允许编辑，其他状态不允许
            String pBillStatus = PdsCommonUtils.object2String(billObj.get("billstatus"), "A");
            if (!"A".equals(pBillStatus)) {
                return false;
            }

            if (("tnd_tenderbill".equals(pEntityId)) || ("tnd_quotebill".equals(pEntityId))) {
                // 投标单，报价单
                return true;
            } else if (("src_negotiatebill".equals(pEntityId)) && (!"2".equals(billObj.getString("negotiatetype")))) {
                // 谈判单，谈判方式须为2
                return false;
            } else if (("src_scorertask".equals(pEntityId)) || ("src_compare".equals(pEntityId))
                    || ("src_predecision".equals(pEntityId)) || ("src_decision".equals(pEntityId))) {

                DynamicObject projectObj = PdsCostDetailUtils.getProjectObjFromView(view);

                // 评标、比价、定标环节，寻源方式须为C011402
                if (!"C011402".equals(projectObj.getString("sourceclass.number"))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
