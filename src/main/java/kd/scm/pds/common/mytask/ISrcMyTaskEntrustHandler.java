package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 处理委托
 *
 */
@SdkPublic
public interface ISrcMyTaskEntrustHandler extends ISrcMyTaskHandler {
}
