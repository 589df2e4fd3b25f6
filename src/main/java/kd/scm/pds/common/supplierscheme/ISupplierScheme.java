package kd.scm.pds.common.supplierscheme;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * <p>
 * 说明:邀请供应商的扩展过滤
 * </p>
 * 
 *
 */
@SdkPublic
public interface ISupplierScheme extends IExtFilterPlugin<SupplierSchemeContext> {

}
