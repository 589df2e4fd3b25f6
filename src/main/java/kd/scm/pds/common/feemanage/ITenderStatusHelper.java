package kd.scm.pds.common.feemanage;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * All three receive the caller's context unchanged. FeeManageUtils sets no field on it before
 * calling them.
 */
@SdkPublic
public interface ITenderStatusHelper extends IExtendPlugin {

    /**
     * 更新投标付款信息
     *
     * @param context 费用管理业务信息
     */
    void updateTenderPayInfo(FeeManageContext context);

    /**
     * 批量更新投标付款信息
     *
     * @param context 费用管理业务信息
     */
    void updateTenderPayInfoBatch(FeeManageContext context);

    /**
     * 清除投标付款信息
     *
     * @param context 费用管理业务信息
     */
    void clearTenderPayInfo(FeeManageContext context);
}
