package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 处理答疑
 *
 */
@SdkPublic
public interface ISrcMyTaskClarifyHandler  extends ISrcMyTaskHandler {
}
