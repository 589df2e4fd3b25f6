/*
 * Fills or updates the parameter and supplier maps held in the context when the facade calls
 * process.
 */
package kd.scm.pds.common.message;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 	获取入参 或 主要数据接口
 *
 */
@SdkPublic
public interface IPdsMessageParams extends IExtendPlugin {
    
    void process(PdsMessageContext context);
    
}
