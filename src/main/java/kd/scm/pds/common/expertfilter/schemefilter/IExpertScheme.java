package kd.scm.pds.common.expertfilter.schemefilter;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家抽取方案扩展接口
 */
@SdkPublic
public interface IExpertScheme extends IExtFilterPlugin<ExpertSchemeContext> {

}
