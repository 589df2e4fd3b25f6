/*
 * Extension filter that narrows validator configurations by the bill's source type. ExtFilterUtils
 * picks the field to read, and its base-data primary key becomes a "sourcetype" filter.
 */
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public class ValidatorFilterBySourceType implements IExtFilterPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		String sourceType = ExtFilterUtils.getSourceTypeField(context.getProjectObj());
		DynamicObject sourceTypeObj = ExtFilterUtils.getBaseObjFromBillObj(context.getProjectObj(), sourceType);
		// Without a source-type object, the plugin returns null and adds no condition.
		if (null == sourceTypeObj) {
			return null;
		}
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("sourcetype", SrmCommonUtil.getPkValue(sourceTypeObj));
		return getQFilterMap(qfilter, null);
	}

}
