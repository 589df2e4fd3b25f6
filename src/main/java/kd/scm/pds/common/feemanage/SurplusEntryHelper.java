/*
 * Creates fee-surplus records (src_feesurplus) and returns the id of the saved record. Both public
 * methods build a map of field values and pass it to saveSurplus, which copies the fields, fills
 * createorg and billno, and saves. One method builds the map from the payment record through
 * FeeManageUtils; the other uses the context's data map. Each stores the new id on the context.
 * The payment-based method also writes the id into the payment's surplusid field but does not save
 * the payment, so the caller must persist it.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 费用利用单（src_feesurplus）生成
 */
public class SurplusEntryHelper implements ISurplusEntryHelper {

    private static final long serialVersionUID = 1L;

    /**
     * 由付款记录生成剩余金额为0的费用利用单，并回写付款记录的 surplusid（不保存付款记录）
     */
    @Override
    public long createSurplusEntry(FeeManageContext context) {
        DynamicObject paymentObj = context.getPaymentObj();
        Map<String, Object> fieldMap = FeeManageUtils.getSurplusFieldsValue(context);
        // billid links the surplus back to the payment by its primary key as a string. It is put
        // after getSurplusFieldsValue, so it replaces any billid that method supplied.
        fieldMap.put("billid", String.valueOf(paymentObj.getPkValue()));
        // The surplus always starts at zero on this path, whatever amount the field map carried.
        fieldMap.put("surplusamount", BigDecimal.ZERO);
        long surplusId = saveSurplus(context, fieldMap);
        FeeManageConfig.setValue(paymentObj, "surplusid", surplusId);
        context.setSurplusId(surplusId);
        return surplusId;
    }

    /**
     * 由上下文的扩展参数生成费用利用单
     */
    @Override
    public long createSurplusEntryInit(FeeManageContext context) {
        Map<String, Object> fieldMap = context.getDataMap();
        // Only a null amount is replaced, so a caller-supplied value, even a negative one, is
        // kept. The put changes the context's own data map.
        if (null == fieldMap.get("surplusamount")) {
            fieldMap.put("surplusamount", BigDecimal.ZERO);
        }
        long surplusId = saveSurplus(context, fieldMap);
        context.setSurplusId(surplusId);
        return surplusId;
    }

    private long saveSurplus(FeeManageContext context, Map<String, Object> fieldMap) {
        DynamicObject surplusObj = BusinessDataServiceHelper.newDynamicObject("src_feesurplus");
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            FeeManageConfig.setValue(surplusObj, entry.getKey(), entry.getValue());
        }
        // createorg falls back to the map's org only when no createorg was copied in. If org is
        // also absent, createorg stays null.
        if (null == FeeManageConfig.getValue(surplusObj, "createorg")) {
            FeeManageConfig.setValue(surplusObj, "createorg", fieldMap.get("org"));
        }
        // A separate context, not the caller's, carries just this field map and project id into
        // bill number generation.
        FeeManageContext noContext = FeeManageUtils.getContextInstance();
        noContext.setDataMap(fieldMap);
        noContext.setProjectId(PdsCommonUtils.object2Long(fieldMap.get("project")));
        FeeManageConfig.setValue(surplusObj, "billno", FeeManageUtils.buildSurplusBillNo(noContext));
        // Saving assigns the primary key that is read back on the next line.
        SaveServiceHelper.save(new DynamicObject[] { surplusObj });
        return SrmCommonUtil.getPkValue(surplusObj);
    }
}
