/*
 * Builds the performance-grade condition. It starts from the helper's initial map, then puts an
 * "in" filter on auditgrade.id under "qfilter" and a localized label of the selected grade names
 * under "description".
 */
package kd.scm.pds.common.supplierfilter.performance;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierfilter.ISupplierFilter;

public class PdsFilterByPerformance implements ISupplierFilter {

	@Override
	public Map<String, Object> getQFilter(SupplierContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
		List<Long> selectPerformanceIds = context.getPerformanceIds();
		// A null or empty id list leaves the map as initialized, meaning the filter adds no grade
		// restriction.
		if (selectPerformanceIds == null||selectPerformanceIds.size()==0) {
			return qfilterMap;
		}
		QFilter qfilters = new QFilter("auditgrade.id", "in", selectPerformanceIds);
		qfilterMap.put("qfilter", qfilters);
		qfilterMap.put("description",
				String.format(ResManager.loadKDString("绩效等级：%1$s", "PdsFilterByPerformance_2", "scm-pds-common"), PdsQFilterHelper.buildNames(context.getPerformanceNames())));
		return qfilterMap;
	}
}
