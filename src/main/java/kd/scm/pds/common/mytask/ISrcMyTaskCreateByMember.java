package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 根据表单入会员
 *
 */
@SdkPublic
public interface ISrcMyTaskCreateByMember extends ISrcMyTaskHandler {
}
