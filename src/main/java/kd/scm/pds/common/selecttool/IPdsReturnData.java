/*
 * Extension point whose implementations handle returned data held in T.
 */
package kd.scm.pds.common.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsReturnData<T> extends IExtendPlugin{
    public void returnData(T t);
}
