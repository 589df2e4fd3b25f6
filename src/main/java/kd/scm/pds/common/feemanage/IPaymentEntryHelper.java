package kd.scm.pds.common.feemanage;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * FeeManageUtils calls afterCreatePaymentEntry after both createPaymentEntry and
 * createPaymentEntryInit, so an implementation must handle either path.
 */
@SdkPublic
public interface IPaymentEntryHelper extends IExtendPlugin {

    /**
     * 根据项目，创建支付管理记录
     *
     * @param context 费用管理业务信息
     */
    void createPaymentEntry(FeeManageContext context);

    /**
     * 生成支付管理记录后的初始化
     *
     * @param context 费用管理业务信息
     */
    void createPaymentEntryInit(FeeManageContext context);

    /**
     * 根据项目，删除支付管理记录
     *
     * @param context 费用管理业务信息
     */
    void deletePaymentEntry(FeeManageContext context);

    /**
     * 支付管理记录创建后的事件操作
     */
    void afterCreatePaymentEntry(FeeManageContext context);
}
