package kd.scm.pds.common.tndaudit;

import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * package kd.scm.pds.common.tndaudit; <br>
 * 
 * @Description: 寻源协同单审核后事件扩展接口
 */
@SdkPublic
public interface ITndBillAfterAuditHandler extends IExtPluginHandler {

}
