package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description: 单据模板实体属性
 */
@SdkPublic
public interface PdsDocTplConstant {

    /** 业务节点 ID **/
    public static final String BIZNODE = "biznode";
    /** 唯一标识 **/
    public static final String NUMBER = "number";
    /** 业务对象 **/
    public static final String BIZOBJECT = "bizobject";
    /** 字段选择列table **/
    public static final String NODEFIELDS = "nodefields";
}
