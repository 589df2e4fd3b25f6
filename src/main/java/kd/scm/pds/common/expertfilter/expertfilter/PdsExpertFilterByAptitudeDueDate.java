/*
 * Removes experts that have an aptitude whose end date has passed. The returned map's qfilter
 * lists those expert ids to leave out.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * 专家过滤方案时，排除资质有效期截止时间<当前时间的专家
 */
public class PdsExpertFilterByAptitudeDueDate implements IExpertFilter {
	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExpertContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
		
		// An end date counts as expired only when it is strictly after SrcDateUtils.getMinDate()
		// and strictly before the current time from TimeServiceHelper.
		QFilter qfilters = new QFilter("entry_aptitude.dateto", ">", SrcDateUtils.getMinDate());
		qfilters.and("entry_aptitude.dateto", "<", TimeServiceHelper.now());
		
		DynamicObjectCollection rows = QueryServiceHelper.query("src_expert", "id", qfilters.toArray());
		// When no expert has an expired aptitude, the map is returned as initialized and adds no
		// condition.
		if(rows.size() == 0) {
			return qfilterMap;
		}
		
		Set<Long> idSet = rows.stream().map(e->{
			return e.getLong("id");
		}).collect(Collectors.toSet());
		// The set drops repeated ids, and the not-in condition keeps every other expert.
		QFilter expertFilters = new QFilter("id", "not in", idSet);
		qfilterMap.put("qfilter", expertFilters);

		String description = "";
		qfilterMap.put("description", description);
		return qfilterMap;
	}
}
