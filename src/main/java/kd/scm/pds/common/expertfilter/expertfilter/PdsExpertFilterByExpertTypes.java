/*
 * Limits experts to the types picked in the view's experttypes field, matched against the expert's
 * experttypes.fbasedataid.id, and describes the choice.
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
 * 
 * 专家选择时，过滤出选择的类型下的专家。
 **/
public class PdsExpertFilterByExpertTypes implements IExpertFilter {
	private static final long serialVersionUID = 1L;

	/**
	 * Ids and names come from the same selected rows, so both lists keep the same order. An empty
	 * selection returns the initialized map, adding no condition. Types 3 and 4 give
	 * experttypes.fbasedataid.id in (3, 4). The description label marks the selection as
	 * multi-select, which sets it apart from PdsExpertFilterByExpertType.
	 */
	@Override
	public Map<String, Object> getQFilter(ExpertContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
		List<Long> selectIds=((DynamicObjectCollection) context.getView().getModel()
				.getValue("experttypes")).stream().map(row ->row.getLong("fbasedataid.id")).collect(Collectors.toList());
		List<String> selectNames=((DynamicObjectCollection) context.getView().getModel()
				.getValue("experttypes")).stream().map(row ->row.getString("fbasedataid.name")).collect(Collectors.toList());
		
		if (null == selectIds || selectIds.size() == 0) {
			return qfilterMap;
		}
		
		QFilter qfilters = new QFilter("experttypes.fbasedataid.id", "in", selectIds);
		qfilterMap.put("qfilter", qfilters);

		qfilterMap.put("description",
				String.format(ResManager.loadKDString("专家类型（多选）：%1$s", "PdsExpertFilterByExpertTypes_2", "scm-pds-common"),
						PdsQFilterHelper.buildNames(selectNames)));

		return qfilterMap;
	}

}
