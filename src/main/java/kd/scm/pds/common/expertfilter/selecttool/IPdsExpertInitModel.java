/*
 * Extension point whose initModel fills the expert-selection page model from a context of type T.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家筛选页面数据模型扩展<br>
 */
@SdkPublic
public interface IPdsExpertInitModel<T> extends IExtendPlugin {

    void initModel(T context);

}
