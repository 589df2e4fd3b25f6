/*
 * Narrows a supplier-selection tool to source-list records (pm_sourcelist) whose supplier
 * qualifies by purchasing organization and by category or material. getQFilter expands the
 * selected organizations and categories by the levels set on the tool. getSupplyQFilter queries
 * source-list entries, groups them per supplier and tests each supplier's entries. It then returns
 * a filter over the header ids of the suppliers that pass. Both organizations and categories must
 * be present, or the initial map comes back without a "qfilter" entry.
 */
package kd.scm.pds.common.supplierfilter.category;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.selecttool.PdsSelectUtils;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierfilter.ISupplierFilter;
import kd.scm.pds.common.util.OrgAndUserUtils;
import kd.scm.pds.common.util.PdsCategoryUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 供应商选择工具过滤 - 按货源清单
 *
 */
public class PdsFilterBySourceList implements ISupplierFilter {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public Map<String, Object> getQFilter(SupplierContext context) {
		Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();
		if(null == context.getPurorgIds() || context.getPurorgIds().size() == 0 ){
			return qfilterMap;
		}
		if(null == context.getCategoryIds() || context.getCategoryIds().size() == 0 ){
			return qfilterMap;
		}
		
		DynamicObject toolObj = context.getView().getModel().getDataEntity(true);
		List<Long> purOrgIds = OrgAndUserUtils.getAllLevelPurOrgIds(context.getPurorgIds(), toolObj.getString("orglevel"));
		boolean isAccurate = toolObj.getBoolean("isaccurate");
		// Filled during category expansion and read again by isAllCategoryMatch, so the same
		// instance must reach both calls.
		Map<Long, Set<Long>> categoryIdMap = new HashMap<>(32);
		List<Long> categoryIds = PdsCategoryUtils.getAllCategoryIdsByLevel(context.getCategoryIds(),
				toolObj.getInt("categorylevel"), isAccurate, categoryIdMap);
		boolean isOrgCategory = toolObj.getBoolean("isorgcategory");
		// Pair check data is loaded only when isorgcategory is set on the tool.
		Set<String> orgCategorySet = isOrgCategory ? PdsSelectUtils.getOrgCategorySet(context) : null;
		QFilter qfilters = getSupplyQFilter(purOrgIds, categoryIds, context.getPurlistIds(), toolObj, orgCategorySet, categoryIdMap);
		
		qfilterMap.put("qfilter", qfilters);
		qfilterMap.put("description", "");
		
		return qfilterMap;
	}
	
	/**
	 * Each queried row is one entry joined to its header id, so a header with several matching
	 * entries contributes its id once through the set.
	 */
	public QFilter getSupplyQFilter(List<Long> purOrgIds, List<Long> categoryIds, 
			List<Long> purlistIds, DynamicObject toolObj, Set<String> orgCategorySet,
			Map<Long, Set<Long>> categoryIdMap) {
		boolean isAllCategory = toolObj.getBoolean("isallcategory");
		
		boolean isByPurlist = toolObj.getBoolean("isbypurlist");
		
		QFilter purOrgFilter = new QFilter("org", "in", purOrgIds);
		// Conditions on entryentity fields apply per entry, so only entries whose frozenstatus is
		// "A" reach the checks below.
		QFilter statusFilter = new QFilter("entryentity.frozenstatus", "=", "A");
		QFilter categoryFilter = null;
		if (isByPurlist) {
			categoryFilter = new QFilter("entryentity.materialmasterid", "in", purlistIds);
		} else {
			// The OR lets a row match through its material alone; such a row then counts only if
			// the material's group is among the requested categories.
			categoryFilter = new QFilter("entryentity.materialsort", "in", categoryIds).or("entryentity.materialmasterid", "in", purlistIds);
		}
		
		QFilter qfilters = purOrgFilter.and(statusFilter).and(categoryFilter);
		Set<Long> selectBillIds = new HashSet<>();
		Set<Long> categoryIdSet = categoryIds.stream().collect(Collectors.toSet());
		Set<Long> purlistIdSet = purlistIds.stream().collect(Collectors.toSet());
		String selectFields = "id,org.id org,supplier.id supplier,entryentity.materialsort.id category, entryentity.materialmasterid.group.id categoryid,entryentity.materialmasterid.id material";

		DynamicObjectCollection rows = QueryServiceHelper.query("pm_sourcelist", selectFields, qfilters.toArray());
		// Rows are bucketed by supplier id as a string, so each check sees a supplier's entries
		// across all matching source lists.
		Map<String, List<DynamicObject>> supplierMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("supplier")));
		for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
			boolean isVerifyOk = false;
			if (isByPurlist) {
				Set<Long> supplyPurlistIdSet = entry.getValue().stream().filter(
						e -> e.getLong("material") > 0).map(e -> e.getLong("material")).collect(Collectors.toSet());

				supplyPurlistIdSet = PdsCommonUtils.getIntersectSet(supplyPurlistIdSet, purlistIdSet);

				// With isallcategory, the supplier must cover every requested material: {A,B}
				// requested and {A} supplied fails (1 != 2). Without the flag, any overlap is
				// enough.
				isVerifyOk = isAllCategory ? supplyPurlistIdSet.size() == purlistIdSet.size() : supplyPurlistIdSet.size() > 0;
			} else {
				Set<Long> supplyCategoryIdSet = entry.getValue().stream().filter(
						e -> e.getLong("category") > 0).map(e -> e.getLong("category")).collect(Collectors.toSet());
				Set<Long> supplyCategoryIdSet2 = entry.getValue().stream().filter(
						e -> e.getLong("categoryid") > 0).map(e -> e.getLong("categoryid")).collect(Collectors.toSet());

				// An entry's explicit material category and its material's group both count as
				// supplied categories before getIntersectSet with the requested set.
				supplyCategoryIdSet.addAll(supplyCategoryIdSet2);
				supplyCategoryIdSet = PdsCommonUtils.getIntersectSet(supplyCategoryIdSet, categoryIdSet);
				isVerifyOk = PdsCategoryUtils.isAllCategoryMatch(isAllCategory, supplyCategoryIdSet, categoryIdSet, categoryIdMap);
				if (isVerifyOk && null != orgCategorySet && orgCategorySet.size() > 0) {
					// Pairs use only the entry's explicit category. For required {"10_5","11_5"},
					// a supplier with {"10_5","12_7"} keeps just "10_5" in the intersection, so 2
					// != 1 and it is rejected.
					Set<String> supplyOrgCategorySet = entry.getValue().stream().map(e ->
					e.getString("org") + '_' + e.getString("category")).collect(Collectors.toSet());
					Set<String> newOrgCategorySet = PdsCommonUtils.getIntersectSet(orgCategorySet, supplyOrgCategorySet);
					isVerifyOk = orgCategorySet.size() == newOrgCategorySet.size();
				}
				
			}
			
			if (isVerifyOk) {
				// All entries' header ids of a passing supplier are kept, not just those of
				// entries that matched a requested category.
				selectBillIds.addAll(entry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
			}
		}
		return new QFilter("id", "in", selectBillIds);
	}

}
