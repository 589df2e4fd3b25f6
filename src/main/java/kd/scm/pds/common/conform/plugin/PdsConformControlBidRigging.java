/*
 * Flags groups of suppliers that bid together on too many projects within a recent period. process
 * takes this project's tendering, invited or enrolled suppliers and calls getSupplierList, which
 * turns their bid-opening records from the last N months into one supplier-id list per bid-opening
 * bill. FPGrowth mines these lists as transactions. Each combination of two or more suppliers gets
 * a co-bidding rate, the share of bills containing it, which is compared with a percentage
 * threshold. Entries go to the "pds_bid_rigging" component data, and the summary reaches
 * PdsConformUtils.setConformCompResult on every path.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * 供应商同时参标检查：
 * 统计本项目供应商在统计期间内参与的项目，用FP-Growth挖掘供应商组合，同时参标率达到阈值的组合视为异常。
 */
public class PdsConformControlBidRigging  implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");
		// 获取检查参数
		String rateDiffStr = PdsConformUtils.getCheckItemParamValue(context, "C022414", "10");
		BigDecimal reteDiffLimit = PdsCommonUtils.object2BigDecimal(rateDiffStr);
		int months = PdsCommonUtils.object2Integer(PdsConformUtils.getCheckItemParamValue(context, "C022413", "12"));
		int limitCount = PdsCommonUtils.object2Integer(PdsConformUtils.getCheckItemParamValue(context, "C022418", "3"));
		// 获取本项目的投标/邀请/报名供应商
		Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
		// 获取供应商对应的项目信息表（供应商为本项目包件的投标人）作为构建FP树的数据
		List<List<String>> supplierList = getSupplierList(context, supplierIds, months);
		
		String title = "";
		long resultId = 0L;
		StringBuilder sb = new StringBuilder();
		int recCount = 0;
		
		int supCount = null == supplierList ? 0 : supplierList.size();
		// supCount counts bid-opening bills, not suppliers; with the default limit 3 and only 2
		// bills the check is skipped.
		if(null == supplierList || supCount < limitCount ) {
			// 项目数少于给定的阈值，无需检查。
			resultId = ConformResultEnums.UNNEEDCHECK.getId();
			title = String.format(ResManager.loadKDString("供应商在统计期间内累计参与的项目数(%1$s), 小于阈值(%2$s)，无需检查。", 
					"PdsConformControlBidRigging_5", "scm-pds-common", new Object[0]),
							supCount, limitCount);
		} else {
			// 1. 初始化频繁模式挖掘器并执行挖掘
			FPGrowth fpGrowth = new FPGrowth(supplierList, 0.01); // 1%的最小支持度
			fpGrowth.mineFrequentItemsets();
			boolean isVerifyOk = true;
			String logType = PdsConformUtils.getLogtype(context);
			// 获取项目合规性检查结果单
			DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill", 
					SrmCommonUtil.getPkValue(context.getTargetObj()),
					"pds_bid_rigging");
			DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
			newRows.clear();
			Set<Long> allSupIdSet = new HashSet<>(supplierIds.size());
			BigDecimal hundred = new BigDecimal(100);
			int count = supplierList.size();
			// 2. 获取并使用挖掘结果
			// 处理结果时只关注多个供应商组合的频繁项集
			for(Map.Entry<List<String>, Integer> entry : fpGrowth.getSortedItemsets()) {
				// A single supplier says nothing about joint bidding, so it is skipped.
				if (entry.getKey().size() <= 1) {
					continue;
					
				}
				// 获取频繁项集中所有供应商
				Set<Long> supIdSet = entry.getKey().stream()
						.map(Long::parseLong).collect(Collectors.toSet());
				// 计算该频繁项集在该总事务数中占比多少
				int count2 = entry.getValue();
				// rate is a fraction with 10 decimal places; a pair found on 3 of 12 bills gives
				// 0.25, i.e. 25%, which fails against the default 10. Because the comparison uses
				// >=, a rate exactly at the threshold also fails.
				BigDecimal rate = new BigDecimal(count2).divide(
						new BigDecimal(count), 10, RoundingMode.HALF_DOWN);
				boolean isUnPass = rate.multiply(hundred).compareTo(reteDiffLimit) >= 0;
				if(!isUnPass && "1".equals(logType)) {
					// 只记录不合规的记录
					continue;
				}
				DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows, "bd_supplier", 
						0L, projectId);
				MultiBasedataUtils.setMultiBasedataForEntryRow(newRow, supIdSet, "supplier");
				// count is the total number of bills analysed and is the same for every entry;
				// count2 is the count FPGrowth reports for this combination.
				newRow.set("count", count);
				newRow.set("count2", count2);
				newRow.set("rate", rate);
				if(isUnPass) {
					newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
					isVerifyOk = false;
					allSupIdSet.addAll(supIdSet);
				} else {
					newRow.set("sysresult", ConformResultEnums.PASS.getId());
				}
			}
			if(isVerifyOk) {
				resultId = ConformResultEnums.PASS.getId();
				title = String.format(ResManager.loadKDString("本项目供应商组合的同时参标率均小于 %1$s%2$s。", 
						"PdsConformControlBidRigging_3", "scm-pds-common", new Object[0]),
								rateDiffStr, "%");
			} else {
				// One query loads the names of all flagged suppliers; the grouping keeps the first
				// row per id, and the set's iteration order decides the order of the joined names.
				DynamicObjectCollection rows = QueryServiceHelper.query("bd_supplier", "id,name", 
						new QFilter[] {new QFilter("id", "in", allSupIdSet)});
				Map<Long, DynamicObject> supMap = rows.stream().collect(Collectors.groupingBy(
						e -> e.getLong("id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
				for(long supplierId : allSupIdSet) {
					if(sb.length() > 0) {
						sb.append('、');
					}
					sb.append(supMap.get(supplierId).getString("name"));
				}
				resultId = ConformResultEnums.UNPASS.getId();
				title = String.format(ResManager.loadKDString("以下供应商同时参标率 ≥ %1$s%2$s：", 
						"PdsConformControlBidRigging_4", "scm-pds-common", new Object[0]),
								rateDiffStr, "%");
				sb.append('。');
			}
			// Log type "3" keeps no entries, so recCount is 0 while the result still follows the
			// check.
			if("3".equals(logType)) {
				newRows.clear();
			}
			recCount = newRows.size();
			// 排序：按group、ratediff排序
			PdsSortUtils.sortDynamicObjectCollection(newRows, "group,ratediff");
			PdsCommonUtils.saveDynamicObjects(compObj);
		}
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);
	}
	
	/**
	 * 通过分析本项目的投标供应商在统计期间内的参标项目情况，得到每个项目的供应商列表，做为构造FP树的数据
	 * @param context - 插件对象上下文
	 * @param supplierIds - 本项目供应商id
	 * @param months - 统计月数
	 * @return 每个项目的供应商id列表
	 */
	public List<List<String>> getSupplierList(ExtPluginContext context,
			Set<Long> supplierIds, int months) {
		List<List<String>> supplierList = new ArrayList<>(16);
		// 供应商投标的项目信息表
		String selectFields = "billid.id,supplier.id";
		// 统计期间：从当前日期往前推months个月
		Date beginDate = DateUtil.addMonth(TimeServiceHelper.now(), -months);
		// 单据日期不早于统计起始日期
		QFilter qfilters = new QFilter("billid.billdate", ">=", beginDate);
		qfilters.and("supplier", "in", supplierIds);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", selectFields, qfilters.toArray());
		// Each bill becomes one transaction listing the distinct ids of this project's suppliers
		// on it; other bidders on that bill are not queried and never appear.
		Map<Long, List<DynamicObject>> supMap = rows.stream().collect(
				Collectors.groupingBy(e -> e.getLong("billid.id")));
		for(Map.Entry<Long, List<DynamicObject>> entry : supMap.entrySet()) {
			List<String> supIdList = entry.getValue().stream()
					.map(e -> e.getString("supplier.id")).distinct().collect(Collectors.toList());
			supplierList.add(supIdList);
		}
		return supplierList;
	}
}
