package kd.scm.pds.common.expertfilter.expertfilter;

import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 专家过滤条件插件.
 */
@SdkPublic
public interface IExpertFilter extends IExtFilterPlugin<ExpertContext>{

}
