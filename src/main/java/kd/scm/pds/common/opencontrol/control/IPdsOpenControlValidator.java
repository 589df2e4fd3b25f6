package kd.scm.pds.common.opencontrol.control;

import kd.scm.pds.common.opencontrol.IPdsOpenControlHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 开解封控校验器
 */
@SdkPublic
public interface IPdsOpenControlValidator extends IPdsOpenControlHandler {

}
