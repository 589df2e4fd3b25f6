/*
 * Extension hook that receives the shared bid-opening context so it can fill or act on it.
 */
package kd.scm.pds.common.opencontrol;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsOpenControlHandler extends IExtendPlugin{
	
    void process(PdsOpenControlContext context);
}
