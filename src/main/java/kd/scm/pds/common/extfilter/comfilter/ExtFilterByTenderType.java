/*
 * Builds a string filter on the tendertype field. The value comes from the tendertype parameter;
 * when that is blank, it is read from the bill, then from the project, each only if that object
 * exists and its type declares a tendertype property.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *      招标类型过滤
 * </p>
 */
public class ExtFilterByTenderType implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		
		String tenderType = (String) ExtFilterUtils.getParamValueFromContext(context,"tendertype");
		if(StringUtils.isBlank(tenderType)) {//参数中未传招标类型时，从单据或项目中存在的该字段取值
			
			// Checking getProperty first keeps getString from reading a field the entity type
			// lacks; the project is read only if the bill left the value blank.
			if(null != context.getBillObj() && null != context.getBillObj().getDynamicObjectType().getProperty("tendertype")) {
				tenderType = context.getBillObj().getString("tendertype");
			}
			if(StringUtils.isBlank(tenderType) && null != context.getProjectObj() && null != context.getProjectObj().getDynamicObjectType().getProperty("tendertype")) {
				tenderType = context.getProjectObj().getString("tendertype");
			}
		}
		if(StringUtils.isBlank(tenderType)){
			return null;
		}
		QFilter qfilter = ExtFilterUtils.getStringFilter("tendertype", tenderType);
		
		return getQFilterMap(qfilter,null);
	}
	
}
