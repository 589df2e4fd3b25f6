package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * 处理签到
 */
@SdkPublic
public interface ISrcMyTaskSigninHandler  extends ISrcMyTaskHandler{
	
}
