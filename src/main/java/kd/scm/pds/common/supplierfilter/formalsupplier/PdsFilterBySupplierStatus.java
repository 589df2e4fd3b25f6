/*
 * Builds the supplier-status condition for formal supplier filtering. It starts from the helper's
 * initial map and adds an "in" filter on supplier_status.id under "qfilter" only when the context
 * holds selected status ids. It also adds a localized label of the selected names under
 * "description".
 */
package kd.scm.pds.common.supplierfilter.formalsupplier;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierfilter.ISupplierFilter;

public class PdsFilterBySupplierStatus implements ISupplierFilter {

	@Override
	public Map<String, Object> getQFilter(SupplierContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();	
		List<Long> selectSupplierStatusIds = context.getSupplierStatusIds();
		// A null or empty selection returns the initial map untouched, so no status restriction is
		// applied.
		if (selectSupplierStatusIds == null||selectSupplierStatusIds.size()==0) {
			return qfilterMap;
		}
		QFilter qfilters = new QFilter("supplier_status.id", "in", selectSupplierStatusIds);
		qfilterMap.put("qfilter", qfilters);
		qfilterMap.put("description",
				String.format(ResManager.loadKDString("供应商状态：%1$s", "PdsFilterBySupplierStatus_2", "scm-pds-common"), PdsQFilterHelper.buildNames(context.getSupplierStatusNames())));
		return qfilterMap;
	}
}
