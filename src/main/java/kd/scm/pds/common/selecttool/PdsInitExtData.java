/*
 * Reads supplier-selection settings from SRM ext data entries looked up by number and parses each
 * entry's name field. It returns the limit amount as a BigDecimal, the supply country id as a long
 * and the sell category number as a string. A missing entry gives zero, 0 or null.
 */
package kd.scm.pds.common.selecttool;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsInitExtData implements IPdsInitExtData {

    @Override
    public BigDecimal getLimitAmount(SupplierContext context) {
        // The lookup number is the project's chassistype number, or C022001 when that is blank.
        // getProjectObj is dereferenced directly, so it must not be null.
        String chassistype = context.getProjectObj().getString("chassistype.number");
        String number = chassistype;
        if (StringUtils.isBlank(chassistype)) {
            number = "C022001";
        }

        DynamicObject extData = PdsCommonUtils.getSrmExtData(number);

        // The name must hold a decimal string, since new BigDecimal throws NumberFormatException
        // otherwise.
        return (extData == null ? BigDecimal.ZERO : new BigDecimal(extData.getString("name")));
    }

    @Override
    public long getSupplyCountryID(SupplierContext context) {
        DynamicObject extData = PdsCommonUtils.getSrmExtData("C022002");

        // The name must parse as a long, since Long.parseLong throws NumberFormatException
        // otherwise.
        return (extData == null ? 0 : Long.parseLong(extData.getString("name")));
    }

    @Override
    public String getSellCategoryNumber(SupplierContext context) {
        DynamicObject extData = PdsCommonUtils.getSrmExtData("C022005");

        return (extData == null ? null : extData.getString("name"));
    }

}
