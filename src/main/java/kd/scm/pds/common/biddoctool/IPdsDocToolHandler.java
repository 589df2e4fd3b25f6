/*
 * Extension plugin contract that performs one bid document tool step on a context.
 */
package kd.scm.pds.common.biddoctool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsDocToolHandler extends IExtendPlugin {

    void process(PdsDocToolContext contextArgs);

}
