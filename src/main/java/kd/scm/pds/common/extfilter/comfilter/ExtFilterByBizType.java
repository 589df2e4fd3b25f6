/*
 * Resolves a business type id and passes it with the biztypescope field key to
 * ExtFilterUtils.getMultiBaseDataFilter. The id comes from the biztype parameter first; when that
 * converts to 0, it falls back to the biztype base object on the bill, or on the project when no
 * bill is set.
 */
package kd.scm.pds.common.extfilter.comfilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>
 *      单据类型或项目类型过滤
 * </p>
 */
public class ExtFilterByBizType implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		
		long bizTypeId = PdsCommonUtils.object2Long(ExtFilterUtils.getParamValueFromContext(context, "biztype"));
		if(bizTypeId == 0L) {//参数中未传业务类型时，从单据或项目中取
			
			// The bill wins whenever it is non-null, so the project is not consulted even if the
			// bill has no biztype.
			DynamicObject billObj = null != context.getBillObj() ? context.getBillObj() : context.getProjectObj();
			if(null != billObj) {
				
				DynamicObject bizTypeObj = ExtFilterUtils.getBaseObjFromBillObj(billObj, "biztype");
				if(null != bizTypeObj) {
					bizTypeId = bizTypeObj.getLong("id");
				}
			}
		}
		// Still 0 after both lookups means no type could be resolved, so null is returned instead
		// of a filter map.
		if(bizTypeId == 0L){
			return null;
		}
		
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("biztypescope", bizTypeId);
		
		return getQFilterMap(qfilter,null);
	}
	
}
