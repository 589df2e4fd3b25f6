package kd.scm.pds.common.noticetpl;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * Sets up the handles of a notice template context before its content is expanded.
 */
@SdkPublic
public interface IPdsNoticeTplInitDataHandle extends IExtendPlugin {

    /**
     * 初始化处理类
     *
     * @param noticeTplContext
     */
    void initData(PdsNoticeTplContext noticeTplContext);
}
