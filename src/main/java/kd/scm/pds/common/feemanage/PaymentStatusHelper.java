/*
 * Checks and applies pay status changes on payment records and settles their surplus amounts.
 * Status changes go through the inner default strategy, which rechecks the operation against the
 * current status and maps the operation key to the new code. updateResult and giveBackSurplus work
 * on all of a project's records that are confirmed or hold a surplus. FeeManageContext carries the
 * payment record, operation key, success flag and project id between these calls.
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
import kd.scm.pds.common.feemanage.statusStrategy.IPaymentStatusStrategy;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 支付状态的校验与更新。
 * 提交（submit）后待确认，确认（confirm）、免付（exempt）后已确认，驳回（reject）后未支付；
 * 归还、转让、挪余在已确认状态下处理剩余金额，状态不变。
 */
public class PaymentStatusHelper implements IPaymentStatusHelper {

    private static final long serialVersionUID = 1L;

    private static final String PAYMENT = "src_payment";

    /**
     * 操作在当前支付状态下是否可执行，结果放在上下文的成功标志中
     */
    @Override
    public void verifyPayStatus(FeeManageContext context) {
        DynamicObject paymentObj = context.getPaymentObj();
        // A missing record or a missing operation key fails the check.
        if (null == paymentObj || null == context.getOpkey()) {
            context.setSucced(false);
            return;
        }
        context.setSucced(FeeManageUtils.isButtonVisible(context.getOpkey(), paymentObj.getString("paystatus")));
    }

    /**
     * 按支付状态处理步骤更新：加载支付记录、校验、处理人信息、凭证、支付状态，成功后保存
     */
    @Override
    public void updatePayStatus(FeeManageContext context) {
        // The strategy may clear the success flag. The record is saved only when the flag is still
        // set and a record is present.
        new PaymentStatusStrategy().updatePayStatus(context);
        if (context.isSucced() && null != context.getPaymentObj()) {
            SaveServiceHelper.save(new DynamicObject[] { context.getPaymentObj() });
        }
    }

    /**
     * 项目已确认的支付记录：剩余金额 = 支付金额 + 使用的多余金 - 费用金额（不小于0）
     */
    @Override
    public void updateResult(FeeManageContext context) {
        DynamicObject[] paymentObjs = loadProjectPayments(context.getProjectId());
        List<DynamicObject> changed = new ArrayList<>(paymentObjs.length);
        for (DynamicObject paymentObj : paymentObjs) {
            // Only confirmed records receive a surplus; unpaid and unconfirmed ones are left as
            // they are.
            if (!PayStatusEnums.CONFIRMED.getValue().equals(paymentObj.getString("paystatus"))) {
                continue;
            }
            // Null amounts count as zero. For example, paid 1000, used surplus 200 and fee 600
            // give 600; paid 1000, used 0 and fee 1500 give -500, which is stored as 0.
            BigDecimal surplus = amount(paymentObj, "payamount").add(amount(paymentObj, "usesurplus"))
                    .subtract(amount(paymentObj, "feeamount"));
            paymentObj.set("surplusamount", surplus.signum() < 0 ? BigDecimal.ZERO : surplus);
            changed.add(paymentObj);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 项目退出后剩余金额退回费用利用单（无费用利用单时生成），支付记录的剩余金额清零
     */
    @Override
    public void giveBackSurplus(FeeManageContext context) {
        DynamicObject[] paymentObjs = loadProjectPayments(context.getProjectId());
        List<DynamicObject> changed = new ArrayList<>(paymentObjs.length);
        for (DynamicObject paymentObj : paymentObjs) {
            // Records with no positive surplus are skipped.
            BigDecimal surplus = amount(paymentObj, "surplusamount");
            if (surplus.signum() <= 0) {
                continue;
            }
            // Each record gets its own context, carrying the record, the project and the linked
            // surplus bill id for transferSurplus.
            FeeManageContext surplusContext = FeeManageUtils.getContextInstance();
            surplusContext.setPaymentObj(paymentObj);
            surplusContext.setProjectId(context.getProjectId());
            surplusContext.setSurplusId(PdsCommonUtils.object2Long(FeeManageConfig.getId(paymentObj.get("surplusid"))));
            // The surplus is handed over while the record still holds it, and only afterwards
            // moved into transferamount. For example, surplus 400 and transferred 100 become
            // surplus 0 and transferred 500.
            FeeManageUtils.transferSurplus(surplusContext, "surplusamount", Boolean.FALSE);
            paymentObj.set("transferamount", amount(paymentObj, "transferamount").add(surplus));
            paymentObj.set("surplusamount", BigDecimal.ZERO);
            changed.add(paymentObj);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObject[] loadProjectPayments(long projectId) {
        // A zero project id gives an empty array instead of a query.
        if (projectId == 0) {
            return new DynamicObject[0];
        }
        // Only the fields read or written by updateResult and giveBackSurplus are loaded.
        return BusinessDataServiceHelper.load(PAYMENT,
                "project,package,supplier,currency,surplustype,paystatus,payamount,usesurplus,feeamount,"
                        + "surplusamount,transferamount,surplusid",
                new QFilter[] { new QFilter("project", "=", projectId) });
    }

    private static BigDecimal amount(DynamicObject obj, String field) {
        // A null amount is treated as zero, so the arithmetic in the callers never meets null.
        BigDecimal value = obj.getBigDecimal(field);
        return null == value ? BigDecimal.ZERO : value;
    }

    /**
     * 默认的支付状态处理步骤
     */
    private static class PaymentStatusStrategy implements IPaymentStatusStrategy {

        private static final long serialVersionUID = 1L;

        @Override
        public void verifyPayStatus(FeeManageContext context) {
            // An earlier failure is kept, and submit passes without a status check.
            if (!context.isSucced() || "submit".equals(context.getOpkey())) {
                return;
            }
            context.setSucced(FeeManageUtils.isButtonVisible(context.getOpkey(),
                    context.getPaymentObj().getString("paystatus")));
        }

        @Override
        public void handlePayStatus(FeeManageContext context) {
            String payStatus;
            // Maps the operation key to the new code; any other key keeps the current status.
            switch (context.getOpkey()) {
                case "submit":
                    payStatus = PayStatusEnums.NOCONFIRM.getValue();
                    break;
                case "confirm":
                case "exempt":
                    payStatus = PayStatusEnums.CONFIRMED.getValue();
                    break;
                case "reject":
                    payStatus = PayStatusEnums.NOPAY.getValue();
                    break;
                default:
                    payStatus = context.getPaymentObj().getString("paystatus");
                    break;
            }
            // The code is written to the record and also set on the context for later steps.
            context.getPaymentObj().set("paystatus", payStatus);
            context.setPaystatus(payStatus);
        }
    }
}
