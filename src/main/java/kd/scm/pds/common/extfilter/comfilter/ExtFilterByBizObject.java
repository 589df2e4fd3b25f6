/*
 * Turns the bizobject parameter in the filter context into a filter matching records whose
 * bizobject.number equals that value.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 根据业务对象来进行过滤
 */
public class ExtFilterByBizObject  implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		String entityKey=(String)ExtFilterUtils.getParamValueFromContext(context, "bizobject");
		// A null, empty or whitespace-only parameter returns null instead of a filter map; the
		// value is trimmed, so surrounding spaces do not break the equality match.
		if(entityKey==null || entityKey.trim().isEmpty()){
			return null;
		}
		QFilter qfilter=new QFilter("bizobject.number", "=", entityKey.trim());
		return getQFilterMap(qfilter,null);
	}

}
