/*
 * Extension filter that narrows validator configurations by the change type of bid-change bills.
 * For src_bidchange or tnd_bidchange, it turns the primary key of the "template" reference into a
 * "changetype" filter. Any other bill, a missing bill or an empty template yields null, which adds
 * no condition.
 */
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public class ValidatorFilterByChangeType implements IExtFilterPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		DynamicObject billObj = context.getProjectObj();
		if (billObj == null) {
			return null;
		}
		if (!billObj.getDataEntityType().getName().equals("src_bidchange")
				&& !billObj.getDataEntityType().getName().equals("tnd_bidchange")) {
			return null;
		}
		DynamicObject changeTypeObj = null;
		// A lookup that throws, for example because the entity lacks this field, is treated like
		// an empty template.
		try {
			changeTypeObj = billObj.getDynamicObject("template");
		} catch (Exception e) {
		}
		if (null == changeTypeObj) {
			return null;
		}
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("changetype", SrmCommonUtil.getPkValue(changeTypeObj));
		return getQFilterMap(qfilter, null);
	}

}
