/*
 * Extension-plugin contract for the steps PdsEnrollFacade runs over a shared PdsEnrollContext,
 * plus a default helper that records a failure.
 */
package kd.scm.pds.common.enroll;

import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 〈供应商报名发标接口（如果供应商报名后需要自动发标）〉
 *
 */
@SdkPublic
public interface IPdsEnrollHandler extends IExtendPlugin {
    
    public void process(PdsEnrollContext context);

    /**
     * Marks the context failed and appends the exception's message, or errorMsg when there is no
     * exception. It then logs the message with the handler's class name. With no exception it
     * simply returns; with one it throws a KDBizException carrying the full stack trace.
     */
    public default void logErrorMessage(PdsEnrollContext context, Exception exception, String errorMsg) {
        context.setSucced(false);
        String message = null != exception ? exception.getMessage() : errorMsg;
        context.setMessage(message);
        BizLog.log(PdsCommonUtils.buildString("supplier enroll", "--", message, "--", this.getClass().getName()));
        if (null == exception) {
            return;
        }
        throw new KDBizException(ExceptionUtil.getStackTrace(exception));
    }
    
}
