package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验答疑
 *
 */
@SdkPublic
public interface ISrcMyTaskClarifyVerifier  extends ISrcMyTaskHandler {
}
