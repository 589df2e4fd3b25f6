/*
 * Collects the ids of a project's initial material lines that have fewer valid suppliers than a
 * required minimum and returns a filter selecting those ids. The quoteSupplierType extension
 * parameter decides whether the minimum comes from the quoteSupplierNum parameter or from a column
 * of the project's src_project_rule record. Supplier counts are fetched for the quoted, opened,
 * closed, decided and signed project statuses.
 */
package kd.scm.pds.common.extfilter.purlistend;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

/**
 * <p>
 *     是否有有效的供应商过滤
 * </p>
 */
public class ExtFilterByValidSupplierNum implements  IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context)
	{
			long projectId = context.getProjectObj().getLong("id");
			
			// The number parameter selects which extension parameter entry is read, falling back
			// to src_materialend_filter.
			String number = PdsCommonUtils.object2String(context.getParamMap().get("number"), "src_materialend_filter");
			// Type 2 maps to winerqty, 3 to validqty, 4 to biderqty; 1 or any other value maps to
			// the marker "1", which reads the minimum from quoteSupplierNum (default 0) instead of
			// the project rule.
			String quoteSupplierType = PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter",
					number, "quoteSupplierType", "1"), "1" );
			//根据类型转换字段
			String fieldName = "1".equals(quoteSupplierType) ? "1": "2".equals(quoteSupplierType) ? "winerqty": "3".equals(quoteSupplierType) ? "validqty":
				"4".equals(quoteSupplierType) ? "biderqty":"1";
			//查询参数里面的供应商最小数量或者从项目规则里面查询
			int minNum = "1".equals(fieldName) ? PdsCommonUtils.object2Integer(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter",
					number, "quoteSupplierNum", 0)) : getWinruleSuppleriNum(projectId,fieldName);
			
			// A minimum of 0, or no initial lines below, returns an id-in filter over an empty set
			// rather than null.
			if(minNum==0) return getQFilterMap(new QFilter("id", "in",new HashSet<Long>()),null);
			//获取项目的初始物料行
			Set<Long> purlistIds = PdsPurlistUtils.getInitPurilstIds(projectId);

			if(null==purlistIds || purlistIds.size()==0) return getQFilterMap(new QFilter("id", "in",new HashSet<Long>()),null);
			//获取已报价及后续状态下各物料行的有效供应商数量
			Map<Long, Integer> purlistMap = PdsPurlistUtils.getValidPurilstCount(projectId,PdsCommonUtils.buildSet(ProjectStatusEnums.QUOTED.getValue(),
					ProjectStatusEnums.OPENED.getValue(),
					ProjectStatusEnums.CLOSED.getValue(),
					ProjectStatusEnums.DECIDED.getValue(),
					ProjectStatusEnums.SIGNED.getValue())
			);
			if(null==purlistMap) {
			
			}else if(purlistMap.size()==0){
			}
			Set<Long> invalidIdSet = new HashSet<Long>();
			for (long purlistId : purlistIds) {
				// Lines missing from the count map count as 0: with minimum 2, a line with 1 valid
				// supplier and a line with no entry both join the set, a line with 3 does not.
				int count = null!=purlistMap&&null!=purlistMap.get(purlistId) ? purlistMap.get(purlistId): 0;
				if(count < minNum) invalidIdSet.add(purlistId);
			}
			QFilter qfilter=new QFilter("id", "in", invalidIdSet);
			return getQFilterMap(qfilter,null);
	}
	
	/**
	 * Reads the given column from the src_project_rule record whose id equals the project id,
	 * returning 0 when no record is found.
	 */
	public int getWinruleSuppleriNum(long projectId , String fieldName){
		DynamicObject winrulrObj = QueryServiceHelper.queryOne("src_project_rule", fieldName, new QFilter[]{new QFilter("id", "=", projectId)});
		return null != winrulrObj ? winrulrObj.getInt(fieldName): 0;
	}


}
