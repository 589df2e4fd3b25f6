package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 处理待通知
 *
 */
@SdkPublic
public interface ISrcMyTaskNotifyHandler   extends ISrcMyTaskHandler{
}
