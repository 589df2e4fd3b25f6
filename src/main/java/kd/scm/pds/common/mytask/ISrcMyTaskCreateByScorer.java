package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 根据表单入评委：评委
 *
 */
@SdkPublic
public interface ISrcMyTaskCreateByScorer extends ISrcMyTaskHandler {
}
