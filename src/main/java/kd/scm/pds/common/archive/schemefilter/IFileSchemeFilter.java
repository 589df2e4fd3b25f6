package kd.scm.pds.common.archive.schemefilter;

import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 	 * 归档方案过滤接口
 */
@SdkPublic
public interface IFileSchemeFilter extends IExtFilterPlugin<ExtFilterContext>{
}
