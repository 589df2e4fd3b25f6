package kd.scm.pds.common.mytask;

import kd.sdk.annotation.SdkPublic;

/**
 * 处理评分
 */
@SdkPublic
public interface ISrcMyTaskScoreHandler extends ISrcMyTaskHandler {
}
