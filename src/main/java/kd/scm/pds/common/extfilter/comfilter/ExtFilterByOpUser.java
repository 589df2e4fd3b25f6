/*
 * Builds a filter on the opuser field for the id of the user making the current request, taken
 * from RequestContext; the context argument is never read and no case returns null.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * <p>
 *      当前用户过滤
 * </p>
 */
public class ExtFilterByOpUser implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		
		long opUserId = RequestContext.get().getCurrUserId();
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("opuser", opUserId);
		return getQFilterMap(qfilter, null);
	}

	
}
