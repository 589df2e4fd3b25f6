package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验终止节点
 */
@SdkPublic
public interface ISrcMyTaskTerminateVerifier extends ISrcMyTaskHandler {
}
