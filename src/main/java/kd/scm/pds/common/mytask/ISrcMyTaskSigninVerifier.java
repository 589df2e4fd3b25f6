package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验签到
 */
@SdkPublic
public interface ISrcMyTaskSigninVerifier  extends ISrcMyTaskHandler{
}
