/*
 * Extension plugin contract in which each handler reads and updates one shared PdsFileContext.
 */
package kd.scm.pds.common.archive;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsFileHandler extends IExtendPlugin {

    void process(PdsFileContext context);
}
