/*
 * Validation step whose process reports failure through the context, usually via showErrMsg.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 校验接口
 *
 */
@SdkPublic
public interface IPdsMessageVerify extends IExtendPlugin {

    void process(PdsMessageContext context);

    /**
     * Setting verifyOk false makes the facade's verify methods return false. The tip is shown only
     * when a view is attached.
     */
    default void showErrMsg(PdsMessageContext context, String msg) {
        context.setVerifyOk(false);
        context.setMessage(msg);
        if (null != context.getView()) {
            context.getView().showTipNotification(msg);
        }
    }

}
