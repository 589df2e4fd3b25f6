/*
 * Sets which cost-detail controls ("costdetail", "costmodel", "batchcostmodel") are shown or
 * editable. It first locks "costmodel" and hides the batch button. It then loosens those defaults
 * according to the project's cost-detail setting and the entity of the parent view. Setting "1"
 * shows only the cost detail. Setting "2" goes on to per-document rules, and any other value hides
 * both columns.
 */
package kd.scm.pds.common.costdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * Description: 设置成本模板列表的可见性
 */
public class PdsCostModelVisibleHandler implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        setCostDetailVisible(context);
    }

    public void setCostDetailVisible(ExtPluginContext context) {
        // Restrictive defaults; each branch below only re-enables or re-shows what its case
        // allows.
        context.getView().setEnable(false, -1, "costmodel");
        context.getView().setVisible(false, "batchcostmodel");
        String isEnableCostDetail = PdsCostDetailUtils
                .isEnableCostDetail(PdsCostDetailUtils.getProjectObjFromView(context.getView()));
        // Any value besides "1" or "2", including null, hides both columns.
        if (!"1".equals(isEnableCostDetail) && !"2".equals(isEnableCostDetail)) {
            context.getView().setVisible(false, "costdetail", "costmodel");
            return;
        } else if ("1".equals(isEnableCostDetail)) {
            context.getView().setVisible(false, "costmodel");
            return;
        }

        String entityId = context.getView().getEntityId();// tnd_vie_online
        String pEntityId = context.getView().getParentView().getEntityId();// tnd_quotebill
        boolean isAllowEdit = PdsCostDetailUtils.isAllowEditCostModel(context.getView());

        // For project, purchase list and bid-publish parents, the cost detail stays hidden and the
        // template column is editable only when editing is allowed.
        if ("src_project".equals(pEntityId) || "src_purlist".equals(pEntityId) 
        		|| "src_bidpublish".equals(pEntityId)) {
            context.getView().setVisible(false, "costdetail");
            if (isAllowEdit) {
                context.getView().setEnable(true, -1, "costmodel");
            }
            return;
        } else {
            // 谈判方式确定是否显示成本清单
            DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();

            // In negotiation bills of type "1", the cost detail is hidden unless the bill status
            // is "A" or the quote bid has been opened.
            if ("src_negotiatebill".equals(pEntityId) && "1".equals(billObj.getString("negotiatetype"))) {
                if (!"A".equals(billObj.getString("billstatus")) && !billObj.getBoolean("isquotebidopen")) {
                    context.getView().setVisible(false, "costdetail");
                }
            }

            // The batch button appears only when editing is allowed and either the parent is one
            // of these documents or the view itself is "tnd_vie_online".
            if (("tnd_tenderbill".equals(pEntityId) || "tnd_quotebill".equals(pEntityId)
                    || "tnd_vie_online".equals(entityId) || "src_negotiatebill".equals(pEntityId)
                    || "src_predecision".equals(pEntityId) || "src_decision".equals(pEntityId)) && isAllowEdit) {
                context.getView().setVisible(true, "batchcostmodel");
            }
        }
    }
}
