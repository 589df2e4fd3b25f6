package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验委托
 *
 */
@SdkPublic
public interface ISrcMyTaskEntrustVerifier extends ISrcMyTaskHandler {
}
