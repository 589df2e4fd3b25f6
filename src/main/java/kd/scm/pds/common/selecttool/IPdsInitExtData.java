/*
 * Extension point that supplies values for supplier selection from a SupplierContext: a limit
 * amount, a supply country id and a sell category number. PdsInitExtData reads these from SRM ext
 * data.
 */
package kd.scm.pds.common.selecttool;

import java.math.BigDecimal;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsInitExtData<T> extends IExtendPlugin{
    public BigDecimal getLimitAmount(SupplierContext context);
    
    public long getSupplyCountryID(SupplierContext context);
    
    public String getSellCategoryNumber(SupplierContext context);
}
