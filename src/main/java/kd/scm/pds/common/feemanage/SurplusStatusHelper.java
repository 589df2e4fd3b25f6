/*
 * Changes amounts on existing fee-surplus records in bulk. Every public method ends in
 * applySurplus, which takes a map from surplus id (as a string) to amount. It loads only the id
 * and the target field, then either adds each amount to the stored value or overwrites it, and
 * saves all loaded records in one call. transferSurplus first works out which surplus to use,
 * creating one when the payment has none, and then builds a one-entry map.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 费用利用单剩余金额的更新、转让和按付款记录重置
 */
public class SurplusStatusHelper implements ISurplusStatusHelper {

    private static final long serialVersionUID = 1L;

    /**
     * 每条费用利用单的剩余金额加上本次金额（负数为使用）
     */
    @Override
    public void updateSurplus(FeeManageContext context) {
        // Add mode: a stored 100 with a map value of -30 becomes 70.
        applySurplus(context.getSurplusMap(), "surplusamount", true);
    }

    /**
     * 付款记录转让字段的金额计入其费用利用单（取反时扣减），无费用利用单时先生成
     */
    @Override
    public void transferSurplus(FeeManageContext context) {
        DynamicObject paymentObj = context.getPaymentObj();
        if (null == paymentObj || StringUtils.isBlank(context.getTransferField())) {
            return;
        }
        // The field name comes from the context. A null or zero amount leaves every surplus
        // untouched.
        BigDecimal amount = paymentObj.getBigDecimal(context.getTransferField());
        if (null == amount || amount.signum() == 0) {
            return;
        }
        if (context.isNegate()) {
            amount = amount.negate();
        }
        // Lookup order: the context's id first, then the payment's surplusid reference. A new
        // surplus is created from the payment only when both are zero.
        long surplusId = context.getSurplusId();
        if (surplusId == 0) {
            surplusId = PdsCommonUtils.object2Long(FeeManageConfig.getId(FeeManageConfig.getValue(paymentObj, "surplusid")));
        }
        if (surplusId == 0) {
            surplusId = FeeManageUtils.createSurplusEntry(paymentObj);
        }
        Map<String, BigDecimal> surplusMap = new HashMap<>(1);
        surplusMap.put(String.valueOf(surplusId), amount);
        applySurplus(surplusMap, "surplusamount", true);
    }

    /**
     * 费用利用单的合计字段置为付款记录字段的金额
     */
    @Override
    public void updateSurplusTotal(FeeManageContext context) {
        // Overwrite mode: a stored 100 with a map value of 40 becomes 40, not 140.
        String totalField = StringUtils.isBlank(context.getTotalField()) ? "surplusamount" : context.getTotalField();
        applySurplus(context.getSurplusMap(), totalField, false);
    }

    private void applySurplus(Map<String, BigDecimal> surplusMap, String field, boolean isAdd) {
        if (null == surplusMap || surplusMap.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(surplusMap.size());
        // Map keys are turned into ids for the query. A key whose id loads no record is skipped,
        // because the loop below visits only loaded records.
        for (String key : surplusMap.keySet()) {
            ids.add(PdsCommonUtils.object2Long(key));
        }
        DynamicObject[] surplusObjs = BusinessDataServiceHelper.load("src_feesurplus", "id," + field,
                new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject surplusObj : surplusObjs) {
            // The amount is looked up by the loaded primary key in string form. If no key has
            // exactly that form, the amount counts as zero, which in overwrite mode sets the field
            // to zero.
            BigDecimal amount = surplusMap.get(String.valueOf(surplusObj.getPkValue()));
            amount = null == amount ? BigDecimal.ZERO : amount;
            if (isAdd) {
                BigDecimal current = surplusObj.getBigDecimal(field);
                // A null stored value counts as zero before the addition.
                amount = (null == current ? BigDecimal.ZERO : current).add(amount);
            }
            surplusObj.set(field, amount);
        }
        SaveServiceHelper.save(surplusObjs);
    }
}
