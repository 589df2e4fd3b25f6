package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description 寻源通用常量类
 */
@SdkPublic
public class SrcCommonConstant {
    /**
     * Text of a true boolean field value (Boolean.toString), compared with object2String of the
     * field's value.
     */
    public static final String TRUE = "true";
}
