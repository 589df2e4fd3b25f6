/*
 * Root callback for the task plug-ins: each receives and mutates one shared SrcMyTaskContext.
 */
package kd.scm.pds.common.mytask;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * 我的任务Handler
 *
 */
@SdkPublic
public interface ISrcMyTaskHandler  extends IExtendPlugin {

    void process(SrcMyTaskContext context);
}
