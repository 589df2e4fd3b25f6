package kd.scm.pds.common.enroll;

import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 〈分批发标处理接口：按本接口名注册扩展插件，供应商报名后分批发标〉
 *
 */
@SdkPublic
public interface IPdsPublishHandler extends IPdsEnrollHandler {
}
