package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 根据表单入评委：参考人
 *
 */
@SdkPublic
public interface ISrcMyTaskCreateByReference extends ISrcMyTaskHandler {
}
