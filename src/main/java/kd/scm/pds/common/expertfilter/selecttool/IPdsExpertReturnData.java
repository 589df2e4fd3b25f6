/*
 * Extension point whose returnData passes selection results from a context of type T back out.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家筛选返回数据扩展<br>
 */
@SdkPublic
public interface IPdsExpertReturnData<T> extends IExtendPlugin {
    void returnData(T context);
}
