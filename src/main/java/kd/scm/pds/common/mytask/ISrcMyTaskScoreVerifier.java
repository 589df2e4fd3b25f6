package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * 校验评分
 */
@SdkPublic
public interface ISrcMyTaskScoreVerifier  extends ISrcMyTaskHandler {
}
