package kd.scm.pds.common.supplierfilter;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * <p>
 * 说明:供应商选择的扩展过滤
 * </p>
 * 
 *
 */
@SdkPublic
public interface ISupplierFilter extends IExtFilterPlugin<SupplierContext> {

}
