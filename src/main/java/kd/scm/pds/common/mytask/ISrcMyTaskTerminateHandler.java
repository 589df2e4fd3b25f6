package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 终止节点
 */
@SdkPublic
public interface ISrcMyTaskTerminateHandler extends ISrcMyTaskHandler {
}
