/*
 * Extension point whose implementations fill a context of type T, as PdsInitContext does.
 */
package kd.scm.pds.common.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsInitContext<T> extends IExtendPlugin{
    public void initContext(T t);
}
