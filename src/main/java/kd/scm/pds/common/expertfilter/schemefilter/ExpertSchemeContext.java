package kd.scm.pds.common.expertfilter.schemefilter;

import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家抽取方案扩展插件过滤上下文
 */
@SdkPublic
public class ExpertSchemeContext extends ExtFilterContext {

}
