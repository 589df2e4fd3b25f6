/*
 * Takes the source class id from the context and passes it with the sourceclass field key to
 * ExtFilterUtils.getBaseDataFilter.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 根据来源分类(目录)进行过滤
 */
public class ExtFilterBySourceClass implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		long sourceClassId=ExtFilterUtils.getSourceClassIdFromContext(context);
		// An id of 0 means no source class was resolved, so null is returned instead of a filter
		// map.
		if(sourceClassId==0){
			return null;
		}
		QFilter qfilter=ExtFilterUtils.getBaseDataFilter("sourceclass", sourceClassId);
		return getQFilterMap(qfilter,null);
	}

}
