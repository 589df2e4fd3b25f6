/*
 * Limits experts to the levels picked in the view's expertlevel field. It returns the condition
 * and a readable description in the map from PdsQFilterHelper.initQFilterMap.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;

/**
 * 专家过滤方案中，过滤出选择的专家级别下的专家。
 */
public class PdsExpertFilterByExpertLevel implements IExpertFilter {

	/**
	 * Ids and names are read from the same collection, so both lists keep the same order. An empty
	 * selection returns the map without a qfilter, so no level restriction applies. Levels 11 and
	 * 12 give expertlevel.id in (11, 12), with the description listing both names.
	 */
	@Override
	public Map<String, Object> getQFilter(ExpertContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
		List<Long> selectIds = ((DynamicObjectCollection) context.getView().getModel().getValue("expertlevel"))
				.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
		List<String> selectNames = ((DynamicObjectCollection) context.getView().getModel().getValue("expertlevel"))
				.stream().map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList());

		if (null == selectIds || selectIds.size() == 0) {
			return qfilterMap;
		}

		QFilter qfilters = new QFilter("expertlevel.id", "in", selectIds);
		qfilterMap.put("qfilter", qfilters);

		qfilterMap.put("description",
				String.format(ResManager.loadKDString("专家级别：%1$s", "PdsExpertFilterByExpertLevel_2", "scm-pds-common"),
						PdsQFilterHelper.buildNames(selectNames)));
		return qfilterMap;
	}

}
