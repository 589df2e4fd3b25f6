/*
 * Extension handler that creates a conformity check bill for the current source bill. It picks the
 * first conformity scheme matching the bill's entity and filters, then builds a new check bill
 * from the scheme and the source bill. It saves the bill and reloads it by pk, so the context's
 * target and source hold the stored version. Nothing is created when no scheme matches.
 */
package kd.scm.pds.common.conform;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 符合性创建单据插件
 */
public class PdsConformControlCreateBill implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 根据业务对象获取第一个符合性检查方案
        DynamicObject schemeObj = getSchemeObj(context);
        if (null == schemeObj) {
            return;
        }
        DynamicObject targetObj = createConformBill(context, schemeObj);
        PdsCommonUtils.saveDynamicObjects(targetObj);
        // Reloading after the save makes later steps work on the persisted record instead of the
        // in-memory draft.
        targetObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(SrmCommonUtil.getPkValue(targetObj)), "pds_conformbill");
        context.setTargetObj(targetObj);
        context.setSourceObj(targetObj);
    }
    
    // 生成符合性检查单
    private DynamicObject createConformBill(ExtPluginContext context, DynamicObject schemeObj) {
        DynamicObject targetObj = BusinessDataServiceHelper.newDynamicObject("pds_conformbill");
        PdsCommonUtils.setBillNo("pds_conformbill", targetObj);
        // The pk is assigned before saving, so it can be read back for the reload.
        PdsCommonUtils.setPrimaryKey(targetObj);
        targetObj.set("scheme_id", schemeObj.getLong("id"));
        targetObj.set("srcbillno", context.getBillObj().getString("billno"));
        long creatorId = context.getBillObj().getLong("creator.id");
        if (!"src_apply".equals(context.getEntityId()) && !"src_demand".equals(context.getEntityId())) {
            // 获取项目创建人
            long projectCreatorId = context.getBillObj().getLong("projectcreator.id");
            // For bills other than src_apply and src_demand, a project creator replaces the bill
            // creator when present. Example: projectcreator.id 0 keeps creator.id, while 88
            // replaces it.
            creatorId = projectCreatorId > 0 ? projectCreatorId : creatorId;
            targetObj.set("billname", context.getBillObj().get("bidname"));
            // The node name falls back to the scheme's business object name when the source bill
            // has none.
            if (null != context.getBillObj().get("currentnodename")) {
                targetObj.set("currentnodename", context.getBillObj().get("currentnodename"));
            } else {
                targetObj.set("currentnodename", schemeObj.get("bizobject.name"));
            }
        } else {
            targetObj.set("billname", context.getBillObj().get("title"));
            targetObj.set("currentnodename", schemeObj.get("bizobject.name"));
        }
        // A creator passed in the parameter map takes precedence; otherwise the current user id is
        // used.
        targetObj.set("creator", null != context.getParamMap().get("creator") ? context.getParamMap().get("creator")
                : Long.valueOf(RequestContext.get().getCurrUserId()));
        targetObj.set("createtime", TimeServiceHelper.now());
        // The initial state is status A, control type "0" and the no-check-needed system result.
        targetObj.set("billstatus", "A");
        targetObj.set("controltype", "0");
        targetObj.set("sysresult", ConformResultEnums.UNNEEDCHECK.getId());
        targetObj.set("srcbillid", context.getBillId());
        targetObj.set("bizobject", context.getEntityId());
        // An operatekey in the parameter map takes precedence over the context's operation key.
        // This stored operation is what the delete plugin later matches on.
        targetObj.set("operation", null == context.getParamMap().get("operatekey") ? context.getOperationKey()
                : context.getParamMap().get("operatekey"));
        targetObj.set("org", context.getBillObj().getDynamicObject("org"));
        //获取符合性检查模板
        targetObj.set("template", 2276934945840570371L);
        // The resolved creatorId (project creator or bill creator) fills the users
        // multi-reference, independent of the value written to the creator field.
        MultiBasedataUtils.setMultiBasedataForBillObj(targetObj, creatorId, "users");
        return targetObj;
    }
    
    // 获取第一个符合性检查方案
    private DynamicObject getSchemeObj(ExtPluginContext context) {
        // 根据业务对象获取第一个符合性检查方案
        long schemeId = SchemeFilterUtils.getFirstSchemeIdByBizObject(context.getEntityId(), context.getBillObj(),
                "src_conformscheme", "src_conformscheme_filter",
                PdsCommonUtils.convertParamMap(context));
        // A scheme id of 0 or less means no scheme matched, and the null return tells process to
        // skip creating a bill.
        if (schemeId > 0) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "src_conformscheme");
        }
        return null;
    }
    
}
