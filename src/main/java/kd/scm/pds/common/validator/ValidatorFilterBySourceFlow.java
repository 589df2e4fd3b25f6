/*
 * Extension filter that narrows validator configurations by the bill's source flow. ExtFilterUtils
 * names the field to read, and that field's base-data primary key becomes a "srctype" filter.
 */
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public class ValidatorFilterBySourceFlow implements IExtFilterPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		String sourceFlow = ExtFilterUtils.getSourceFlowField(context.getProjectObj());
		DynamicObject sourceFlowObj = ExtFilterUtils.getBaseObjFromBillObj(context.getProjectObj(), sourceFlow);
		// No source-flow object means null, so no condition is added for this plugin.
		if (null == sourceFlowObj) {
			return null;
		}
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("srctype", SrmCommonUtil.getPkValue(sourceFlowObj));
		return getQFilterMap(qfilter, null);
	}

}
