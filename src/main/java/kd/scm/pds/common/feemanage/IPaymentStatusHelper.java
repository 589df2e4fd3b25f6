package kd.scm.pds.common.feemanage;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * verifyPayStatus returns nothing. It must set the context's success flag, which
 * FeeManageUtils.verifyPayStatus returns as its result.
 */
@SdkPublic
public interface IPaymentStatusHelper extends IExtendPlugin {
    /**
     * 支付状态：验证
     *
     * @param context 费用管理业务信息
     */
    void verifyPayStatus(FeeManageContext context);

    /**
     * 支付状态：更新
     *
     * @param context 费用管理业务信息
     */
    void updatePayStatus(FeeManageContext context);

    /**
     * 支付结果更新：数据处理
     *
     * @param context 费用管理业务信息
     */
    void updateResult(FeeManageContext context);

    /**
     * 项目退出后支付管理上的剩余资金数据处理
     *
     * @param context 费用管理业务信息
     */
    void giveBackSurplus(FeeManageContext context);

}
