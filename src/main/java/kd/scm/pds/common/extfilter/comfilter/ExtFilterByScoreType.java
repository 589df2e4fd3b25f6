/*
 * Reads the score type from the context through ExtFilterUtils and turns it into a string filter
 * on the scoretype field.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 根据scoreType评审因子类型进行过滤
 */
public class ExtFilterByScoreType implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		String scoreType=ExtFilterUtils.getScoreTypeFromContext(context);
		// Only null or empty returns null; the value is not trimmed, so a string of spaces still
		// builds a filter.
		if(scoreType==null || scoreType.isEmpty()){
			return null;
		}
		QFilter qfilter=ExtFilterUtils.getStringFilter("scoretype", scoreType);
		return getQFilterMap(qfilter,null);
	}

}
