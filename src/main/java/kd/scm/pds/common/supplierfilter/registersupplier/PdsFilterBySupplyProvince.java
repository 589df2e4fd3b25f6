/*
 * Adds no supply-province condition: it returns only the helper's initial map, the same result
 * other filters give for an empty selection.
 */
package kd.scm.pds.common.supplierfilter.registersupplier;

import java.util.Map;

import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierfilter.ISupplierFilter;

public class PdsFilterBySupplyProvince implements ISupplierFilter {
	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(SupplierContext context) {
		return PdsQFilterHelper.initQFilterMap();
	}
}
