/*
 * Limits experts to an evaluation index type. The type comes either from a context parameter or
 * from the view's indexclass selection, and the method returns the condition together with a
 * description.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 专家过滤方案时，按指标类型做专家的过滤
 */
public class PdsExpertFilterByIndexType implements IExpertFilter {

	@Override
	public Map<String, Object> getQFilter(ExpertContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();

		List<Long> selectIds = new ArrayList<>(4);
		List<String> selectNames = new ArrayList<>(4);

		// A parameter id takes precedence. ExpertFilterUtils.setExpertF7Filter supplies it from
		// the edited entry row, on a context that has no view set, so the view branch below is not
		// needed there.
		if (null != context.getParamMap().get("indextypeid")) {
			// 参数中传入的指标类型过滤
			selectIds.add(PdsCommonUtils.object2Long(context.getParamMap().get("indextypeid")));
			selectNames.add(PdsCommonUtils.object2String(context.getParamMap().get("indextype"), ""));
		} else if (null != context.getView()) {
			// 对于界面上模型进行的指标类型的过滤
			selectIds = ((DynamicObjectCollection) context.getView().getModel().getValue("indexclass")).stream()
					.map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
			// Names come from the same indexclass collection as the ids just above, so both lists
			// keep the same order.
			selectNames = ((DynamicObjectCollection) context.getView().getModel().getValue("indexclass")).stream()
					.map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList());
		} else {
			// With neither a parameter nor a view there is nothing to filter on, so the
			// initialized map is returned.
			return qfilterMap;
		}

		// An empty indexclass selection also returns the map without a qfilter.
		if (null == selectIds || selectIds.size() == 0) {
			return qfilterMap;
		}

		// The condition matches the expert's indexclass.fbasedataid.id, so a parameter id of 100
		// gives indexclass.fbasedataid.id in (100).
		QFilter qfilters = new QFilter("indexclass.fbasedataid.id", "in", selectIds);
		qfilterMap.put("qfilter", qfilters);

		qfilterMap.put("description",
				String.format(
						ResManager.loadKDString("评标类型：%1$s", "PdsExpertFilterByIndexType_2", "scm-pds-common"),
						PdsQFilterHelper.buildNames(selectNames)));
		return qfilterMap;
	}
}
