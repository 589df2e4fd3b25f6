package kd.scm.pds.common.feemanage;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * Both methods return a surplus record id. FeeManageUtils.updateSurplusTotal uses
 * createSurplusEntry's result as a map key, so a real id is expected.
 */
@SdkPublic
public interface ISurplusEntryHelper extends IExtendPlugin {

    /**
     * 生成剩余金额记录
     *
     * @param context 费用管理业务信息
     * @return 剩余金额记录id
     */
    long createSurplusEntry(FeeManageContext context);

    /**
     * 生成剩余金额记录——初始化业务上下文
     *
     * @param context 费用管理业务信息
     * @return 剩余金额记录id
     */
    long createSurplusEntryInit(FeeManageContext context);
}
