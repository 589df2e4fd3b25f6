/*
 * Copies the payment status, amount and date from payment records (src_payment) onto the matching
 * supplier-side tender payment rows (tnd_payment), or resets those rows. Rows match on project and
 * supplier, narrowed to the package when the payment has one. Single-payment calls use the
 * context's payment. The batch and clear-all calls load every payment of a project, taking the
 * project id from the context or from the data-map key projectid. Each payment does its own load
 * and save of tender rows.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 供应商投标端付款信息（tnd_payment）与支付记录同步：付款状态、支付金额、支付日期
 */
public class TenderStatusHelper implements ITenderStatusHelper {

    private static final long serialVersionUID = 1L;

    private static final String TND_PAYMENT = "tnd_payment";

    /**
     * The same three fields are read from payments, loaded from tender rows and written back, so
     * both entities must share these field names.
     */
    private static final String PAY_FIELDS = "paystatus,payamount,paydate";

    /**
     * 上下文中的支付记录同步到该供应商（及标段）的投标付款信息
     */
    @Override
    public void updateTenderPayInfo(FeeManageContext context) {
        // Without a payment on the context, nothing is synchronized.
        if (null != context.getPaymentObj()) {
            syncPayment(context.getPaymentObj(), false);
        }
    }

    /**
     * 项目的全部支付记录同步到投标付款信息
     */
    @Override
    public void updateTenderPayInfoBatch(FeeManageContext context) {
        for (DynamicObject paymentObj : loadProjectPayments(context)) {
            syncPayment(paymentObj, false);
        }
    }

    /**
     * 清除投标付款信息：未支付、金额0、无支付日期
     */
    @Override
    public void clearTenderPayInfo(FeeManageContext context) {
        // Clearing prefers the single payment on the context. The whole project is cleared only
        // when there is none.
        if (null != context.getPaymentObj()) {
            syncPayment(context.getPaymentObj(), true);
            return;
        }
        for (DynamicObject paymentObj : loadProjectPayments(context)) {
            syncPayment(paymentObj, true);
        }
    }

    private DynamicObject[] loadProjectPayments(FeeManageContext context) {
        long projectId = context.getProjectId();
        // When the context's project id is zero, the data map is tried. If both are zero, an empty
        // array is returned, so callers loop zero times.
        if (projectId == 0) {
            projectId = PdsCommonUtils.object2Long(context.getDataMap().get("projectid"));
        }
        if (projectId == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("src_payment", "project,package,supplier," + PAY_FIELDS,
                new QFilter[] { new QFilter("project", "=", projectId) });
    }

    private void syncPayment(DynamicObject paymentObj, boolean isClear) {
        QFilter qfilter = new QFilter("project", "=", getId(paymentObj, "project"));
        qfilter.and("supplier", "=", getId(paymentObj, "supplier"));
        long packageId = getId(paymentObj, "package");
        // Without a positive package id the filter ignores package, so every tender row of that
        // supplier in the project is updated.
        if (packageId > 0) {
            qfilter.and("package", "=", packageId);
        }
        DynamicObject[] tenderObjs = BusinessDataServiceHelper.load(TND_PAYMENT, PAY_FIELDS, qfilter.toArray());
        List<DynamicObject> changed = new ArrayList<>(tenderObjs.length);
        for (DynamicObject tenderObj : tenderObjs) {
            if (isClear) {
                tenderObj.set("paystatus", PayStatusEnums.NOPAY.getValue());
                tenderObj.set("payamount", BigDecimal.ZERO);
                tenderObj.set("paydate", null);
            } else {
                // Values are copied as they are, nulls included, so a payment without a date
                // clears the tender date.
                tenderObj.set("paystatus", paymentObj.get("paystatus"));
                tenderObj.set("payamount", paymentObj.get("payamount"));
                tenderObj.set("paydate", paymentObj.get("paydate"));
            }
            changed.add(tenderObj);
        }
        // The save is skipped when no tender row matched.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private long getId(DynamicObject obj, String field) {
        // Reads the referenced object through FeeManageConfig and reduces its id to a long.
        return PdsCommonUtils.object2Long(FeeManageConfig.getId(FeeManageConfig.getValue(obj, field)));
    }
}
