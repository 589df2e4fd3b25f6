package kd.scm.pds.common.extplugin;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 扩展插件标记接口
 */
@SdkPublic
public interface IExtendPlugin extends Serializable {
}
