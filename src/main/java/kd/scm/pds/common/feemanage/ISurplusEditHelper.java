package kd.scm.pds.common.feemanage;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * setSurplusFieldVisibleList gets the raw list-column args and no context. The other methods read
 * the view, and for the handle page also the opKey and payment object, from the context.
 */
@SdkPublic
public interface ISurplusEditHelper extends IExtendPlugin {

    /**
     * 设置剩余金额字段可见性与编辑性
     *
     * @param context 费用管理业务信息
     */
    void setSurplusFieldVisibleEdit(FeeManageContext context);

    /**
     * 设置列表中剩余金额字段可见性
     *
     * @param args BeforeCreateListColumnsArgs
     */
    void setSurplusFieldVisibleList(BeforeCreateListColumnsArgs args);

    /**
     * 创建剩余金额明细
     *
     * @param context 费用管理业务信息
     */
    void createSurplusEntryEntity(FeeManageContext context);

    /**
     * 打开支付金额处理页面
     *
     * @param context 费用管理业务信息
     */
    void openPaymentHandlePage(FeeManageContext context);
}
