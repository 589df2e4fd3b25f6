package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 操作后置处理
 *
 */
@SdkPublic
public interface ISrcMyTaskOperationHandler extends ISrcMyTaskHandler {
}
