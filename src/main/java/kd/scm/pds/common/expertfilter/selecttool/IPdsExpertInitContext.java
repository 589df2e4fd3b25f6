/*
 * Extension point whose initContext fills a context of type T, as PdsExpertInitContext does from
 * the page.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家筛选页面数据模型扩展<br>
 */
@SdkPublic
public interface IPdsExpertInitContext<T> extends IExtendPlugin {
    void initContext(T context);
}
