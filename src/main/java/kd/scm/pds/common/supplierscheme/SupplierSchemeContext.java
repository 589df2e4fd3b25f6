package kd.scm.pds.common.supplierscheme;

import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * <p>
 * 说明:邀请供应商扩展 上下文
 * </p>
 * 
 *
 */
@SdkPublic
public class SupplierSchemeContext extends ExtFilterContext {

}
