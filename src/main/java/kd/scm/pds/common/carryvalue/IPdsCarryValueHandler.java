package kd.scm.pds.common.carryvalue;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源项目传值处理插件
 */
@SdkPublic
public interface IPdsCarryValueHandler extends IExtendPlugin {

    /**
     * 处理传值
     *
     * @param context 传参对象
     */
    void process(PdsCarryValueContext context);

}
