/*
 * Extension point whose implementations set up a model object of type T.
 */
package kd.scm.pds.common.selecttool;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsInitModel<T> extends IExtendPlugin{
    public void initModel(T t);
}
