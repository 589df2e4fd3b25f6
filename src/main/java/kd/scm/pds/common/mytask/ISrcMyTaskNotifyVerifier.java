package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验待通知
 *
 */
@SdkPublic
public interface ISrcMyTaskNotifyVerifier  extends ISrcMyTaskHandler{
}
