/*
 * Limits experts to the types picked in the view's experttype field, matched against experttype.id
 * on the expert, and describes the choice.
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
 * 专家选择时，过滤出选择的专家类型下的专家。
 */
public class PdsExpertFilterByExpertType implements IExpertFilter {
	
	/**
	 * Ids and names come from the same selected rows, so both lists keep the same order. An empty
	 * selection returns the map as initialized and adds no type restriction. Types 3 and 4 give
	 * experttype.id in (3, 4), and the description lists the selected names.
	 */
	@Override
	public Map<String, Object> getQFilter(ExpertContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
	
		List<Long> selectIds=((DynamicObjectCollection) context.getView().getModel()
				.getValue("experttype")).stream().map(row ->row.getLong("fbasedataid.id")).collect(Collectors.toList());
		List<String> selectNames=((DynamicObjectCollection) context.getView().getModel()
				.getValue("experttype")).stream().map(row ->row.getString("fbasedataid.name")).collect(Collectors.toList());
		
		if (null == selectIds || selectIds.size() == 0) {
			return qfilterMap;
		}
		
		QFilter qfilters = new QFilter("experttype.id", "in", selectIds);
		qfilterMap.put("qfilter", qfilters);

		qfilterMap.put("description", String.format(ResManager.loadKDString("专家类型：%1$s", "PdsExpertFilterByExpertType_2", "scm-pds-common"),
				PdsQFilterHelper.buildNames(selectNames)));
		return qfilterMap;
	}

}
