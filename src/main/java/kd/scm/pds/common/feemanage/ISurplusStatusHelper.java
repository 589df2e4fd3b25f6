package kd.scm.pds.common.feemanage;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * updateSurplus and updateSurplusTotal read a map keyed by record id as a string. transferSurplus
 * reads the transfer field and the negate flag from the context.
 */
@SdkPublic
public interface ISurplusStatusHelper extends IExtendPlugin {

    /**
     * 更新剩余金额
     *
     * @param context 费用管理业务信息
     */
    void updateSurplus(FeeManageContext context);

    /**
     * 转让剩余金额
     *
     * @param context 费用管理业务信息
     */
    void transferSurplus(FeeManageContext context);

    /**
     * 以支付管理中的字段为基准更新费用利用单剩余金额
     *
     * @param context 费用管理业务信息
     */
    void updateSurplusTotal(FeeManageContext context);
}
