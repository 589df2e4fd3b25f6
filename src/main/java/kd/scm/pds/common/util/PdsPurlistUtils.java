/*
 * Works with purchase-list (src_purlistf7) rows of a sourcing project. It queries original, valid
 * or discarded rows and counts suppliers per material. It also sums amount fields over the
 * material components of a template-based bill into a caller's map and writes those sums back to
 * the bill. Extension handlers are dispatched through ExtPluginFactory with an ExtPluginContext
 * built from the form view. The sum helpers are meant to run in order: calcNeg…SumValue fills
 * valueMap, and updateBillSumValue then copies it onto the bill.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 物料明细工具类
 */
@SdkPublic
public class PdsPurlistUtils {
	
	/**
	 * 获取标段上物料最终集合
	 * @param projectId
	 */
	public static Set<Long> getPurilstEndIds(long projectId) {
		// Stays empty and mutable when no audited bid-change bills match.
		Set<Long> allIdSet = new HashSet<>(16);
		QFilter qfilters = new QFilter("project", "=", projectId);
		// Only bid-change bills built on this template number are read.
		qfilters.and("template.number", "=", "SYS080");
		qfilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		DynamicObject[] bidChangeObjs = PdsCommonUtils.loadBillObjsByQFilter("src_bidchange", qfilters);
		if(null == bidChangeObjs) return allIdSet;
		
		// 最终物料
		for(DynamicObject bidChangeObj : bidChangeObjs) {
			// Each change bill's src_materialend component is loaded by bill id. Bills without it,
			// or with an empty entry, are skipped.
			DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
			if(null == endChgObj) continue;
			DynamicObjectCollection chgEntryRows = endChgObj.getDynamicObjectCollection("entryentity");
			if(chgEntryRows.size() == 0) continue;
			// Keeps only rows with no supplier (supplier.id of 0), taking their purlist.id. The
			// result is the union over all matching change bills.
			Set<Long> idSet = chgEntryRows.stream().filter(e->e.getLong("supplier.id") == 0).map(e->e.getLong("purlist.id")).collect(Collectors.toSet());
			allIdSet.addAll(idSet);
		}
		return allIdSet;
	}
	
	/**
	 * 获取原始物料行
	 * @param projectId 项目id
	 * @return
	 */
	public static DynamicObjectCollection getInitPurilstRows(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billtype", "=", "1");// 来源类型是原始数据
		return QueryServiceHelper.query("src_purlistf7", "id,purlist.id", qfilter.toArray());
	}
	
	/**
	 * 获取原始物料id
	 * @param projectId 项目id
	 * @return
	 */
	public static Set<Long> getInitPurilstIds(long projectId) {
		DynamicObjectCollection rows = getInitPurilstRows(projectId);
		// Returns the src_purlistf7 row ids. getValidPurilstIds, by contrast, returns purlist.id.
		return rows.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
	}
	
	/**
	 * 获取有效物料行（供应商不为空、供应商物料分配行未废弃、行未终止或失效），行状态在指定状态集合内
	 * @param projectId 项目id
	 * @param statusSet 单据行状态
	 * @return
	 */
	public static DynamicObjectCollection getValidPurilstRows(long projectId, Set<String> statusSet) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("supplier", ">", 0L);// 供应商不为0
		qfilter.and("isdiscarded", "=", "0");// 供应商物料分配行未废弃
		qfilter.and("entrystatus2", "!=", ProjectStatusEnums.TERMINATED.getValue());
		qfilter.and("entrystatus2", "!=", ProjectStatusEnums.INVALID.getValue());
		qfilter.and("entrystatus", "in", statusSet);
		return QueryServiceHelper.query("src_purlistf7", "id,purlist.id,suppliertype,supplier.id", qfilter.toArray());
	}
	
	/**
	 * 获取有效供应商物料id，行状态在指定状态集合内
	 * @param projectId 项目id
	 * @param statusSet 单据行状态
	 * @return
	 */
	public static Set<Long> getValidPurilstIds(long projectId, Set<String> statusSet) {
		DynamicObjectCollection rows = getValidPurilstRows(projectId, statusSet);
		// Several supplier rows for the same material collapse to one purlist.id.
		return rows.stream().map(e->e.getLong("purlist.id")).collect(Collectors.toSet());
	}
	
	/**
	 * 获取物料ID的有效供应商数量
	 * @param projectId 项目id
	 * @param statusSet 单据行状态
	 * @return
	 */
	public static Map<Long, Integer> getValidPurilstCount(long projectId, Set<String> statusSet) {
		DynamicObjectCollection rows = getValidPurilstRows(projectId, statusSet);
		if(rows.size() == 0) return Collections.emptyMap();
		
		// Counts distinct suppliers per material. For example, material 10 with rows for suppliers
		// 1, 1 and 2 maps to 2.
		Map<Long, List<DynamicObject>> purlistMap = rows.stream().collect(Collectors.groupingBy(e->e.getLong("purlist.id")));
		Map<Long, Integer> countMap = new HashMap<>(8);
		for (Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()) {
			Set<Long> supIdSet = entry.getValue().stream().map(e->e.getLong("supplier.id")).collect(Collectors.toSet());
			countMap.put(entry.getKey(), supIdSet.size());
		}
		return countMap;
	}
	
	/**
	 * 获取是否废标或废弃物料行
	 * @param projectId 项目id
	 * @param supplierId 供应商id
	 * @param isdiscarded 是否废标或废弃
	 * @return
	 */
	public static DynamicObjectCollection getIsDiscardedPurilstRows(long projectId, long supplierId, boolean isdiscarded) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("supplier", "=", supplierId);// 供应商
		// A boolean is passed here, while the other filters compare isdiscarded with the string
		// "0".
		qfilter.and("isdiscarded", "=", isdiscarded);// 废标或废弃
		// The ">=" comparison runs on the stored status values, so any row whose status sorts at
		// or after the opened status matches.
		qfilter.and("entrystatus", ">=", ProjectStatusEnums.OPENED.getValue());// 项目已开标及以上
		return QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray());
	}
	
	/**
	 * 获取是否废标或废弃物料id
	 * @param projectId 项目id
	 * @param supplierId 供应商id
	 * @param isdiscarded 是否废标或废弃
	 * @return
	 */
	public static Set<Long> getIsDiscardedPurilstIds(long projectId, long supplierId, boolean isdiscarded) {
		DynamicObjectCollection rows = getIsDiscardedPurilstRows(projectId, supplierId, isdiscarded);
		return rows.stream().map(e->e.getLong("purlist.id")).collect(Collectors.toSet());
	}
	
	/**
	 * 清空物料废标行的值
	 * @param row
	 */
	public static void clearDiscardedValue(DynamicObject row) {
		// Sets both discard flags and resets every price, tax, discount, rank, result and
		// allocation field on the row. The row is changed in memory only; nothing is saved here.
		row.set("isdiscardbid", "1");// 废标
		row.set("isdiscarded", "1");// 废弃
		row.set("price", 0);
		row.set("amount", 0);
		row.set("taxitem", null);
		row.set("taxrate", 0);
		row.set("tax", 0);
		row.set("taxprice", 0);
		row.set("taxamount", 0);
		row.set("dctrate", 0);
		row.set("dctamount", 0);
		row.set("feerate", 0);
		row.set("rebate", 0);
		row.set("decrease", 0);
		row.set("actprice", 0);
		row.set("acttaxprice", 0);
		row.set("transcost", 0);
		row.set("rank", 0);
		row.set("sysresult", null);
		row.set("preresult", null);
		row.set("preorderratio", 0);
		row.set("precfmqty", 0);
		row.set("result", null);
		row.set("orderratio", 0);
		row.set("cfmqty", 0);
	}
	
	/**
	 * 获取原始物料行和非配套品的过滤条件
	 * @param projectId 项目id
	 * @return
	 */
	public static QFilter getOriginalPurlistQFilter(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billtype", "=", "1");// 原始
		qfilter.and("isbizitem", "=", "0");// 非配套品
		return qfilter;
	}
	
	/**
	 * 更新物料单价
	 * @param view 单据视图
	 * @param projectObj 项目
	 */
	public static void updateLastPrice(IFormView view, DynamicObject projectObj) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		context.setProjectObj(projectObj);
		// The bill is taken from the view's model and placed with the project into a fresh context
		// before the named extension point runs.
		context.setBillObj(view.getModel().getDataEntity(true));
		ExtPluginFactory.executeExtplugin("ISrcReferPriceHandler_quote", context, false);
	}
	
	/**
	 * 批量废标
	 * @param view 单据视图
	 * @param projectObj 项目
	 */
	public static void batchDiscard(IFormView view, DynamicObject projectObj) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		context.setProjectObj(projectObj);
		context.setBillObj(view.getModel().getDataEntity(true));
		// Follows the same pattern as updateLastPrice but runs the batch-discard extension point.
		ExtPluginFactory.executeExtplugin("SrcBatchDiscardHandler", context, false);
	}
	
	/**
	 * 汇总计算上一轮报价物料行的字段合计
	 * @param valueMap 汇总的金额字段Map
	 * @param billObj 单据对象
	 */
	public static void calcNegPreTurnsSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj) {
		DynamicObjectCollection rows = getAllPurlistCompRows(billObj);
		// With no material rows, valueMap is left unchanged.
		if(null == rows || rows.size() == 0){
			return;
		}
		
		// 上一轮报价
		DynamicObjectCollection preRows = getPreTurnsQuoteRows(rows);
		
		// 合计
		calcEntrySumValue(valueMap, preRows);
	}
	
	/**
	 * 汇总计算本轮报价物料行的字段合计
	 * @param valueMap 汇总的金额字段Map
	 * @param billObj 单据对象
	 * @param isNegOnline 是否线上谈判
	 */
	public static void calcNegCurrTurnsSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj, boolean isNegOnline) {
		DynamicObjectCollection rows = getAllPurlistCompRows(billObj);
		if(null == rows || rows.size() == 0){
			return;
		}
		
		// 本轮报价
		if(isNegOnline) rows = getCurrTurnsQuoteRows(rows);
		
		// 合计
		calcEntrySumValue(valueMap, rows);
	}
	
	/**
	 * 获取模版上的全部物料明细行
	 * @param billObj 谈判单
	 * @return
	 */
	public static DynamicObjectCollection getAllPurlistCompRows(DynamicObject billObj) {
		List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(billObj);
		Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet(true);
		DynamicObjectCollection allRows = new DynamicObjectCollection();
		for(String compKey : compKeys) {
			// Only component keys found in the purchase-list component set are read, in the order
			// of the template entry.
			if(!purlistCompKeys.contains(compKey)) continue;
			
			DynamicObject compObj = TemplateUtil.getCompData(billObj, compKey);
			// Assumes every listed purchase-list component has data on the bill.
			DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
			if(null == rows || rows.size() == 0) continue;
			
			allRows.addAll(rows);
		}
		return allRows;
	}
	
	/**
	 * 获取报名结果的上轮报价的物料明细行
	 * @param rows 报名结果的物料行
	 * @return
	 */
	public static DynamicObjectCollection getPreTurnsQuoteRows(DynamicObjectCollection rows) {
		// rows must be non-empty and all from one project, because the project is read from the
		// first row only.
		long projectId = rows.get(0).getLong("project.id");
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		// Previous-turn rows are the src_purlistf7 rows whose id equals a srcentryid of the given
		// rows. Invalid, discarded and terminated rows are excluded.
		Set<Long> idSet = rows.stream().map(e->e.getLong("srcentryid")).collect(Collectors.toSet());
		QFilter qfilter = new QFilter("project", "=", projectId).and("id", "in", idSet);
		qfilter.and("entrystatus", "not in", PdsCommonUtils.buildSet(ProjectStatusEnums.INVALID.getValue(),
				ProjectStatusEnums.DISCARDED.getValue(), ProjectStatusEnums.TERMINATED.getValue()));
		return QueryServiceHelper.query("src_purlistf7", selectFields, qfilter.toArray());
	}
	
	/**
	 * 获取报名结果的本轮报价的物料明细行
	 * @param rows 报名结果的物料行
	 * @return
	 */
	public static DynamicObjectCollection getCurrTurnsQuoteRows(DynamicObjectCollection rows) {
		long projectId = rows.get(0).getLong("project.id");
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		// This is the reverse link: rows whose srcentryid equals one of the given row ids,
		// compared as strings.
		Set<String> idSet = rows.stream().map(e->e.getString("id")).collect(Collectors.toSet());
		QFilter qfilter = new QFilter("project", "=", projectId).and("srcentryid", "in", idSet);
		qfilter.and("entrystatus", "not in", PdsCommonUtils.buildSet(ProjectStatusEnums.INVALID.getValue(),
				ProjectStatusEnums.DISCARDED.getValue(), ProjectStatusEnums.TERMINATED.getValue()));
		return QueryServiceHelper.query("src_purlistf7", selectFields, qfilter.toArray());
	}
	
	/**
	 * 物料合计
	 * @param valueMap 需要合计的字段金额
	 * @param rows 需要合计的行数据
	 */
	public static void calcEntrySumValue(Map<String, BigDecimal> valueMap, DynamicObjectCollection rows) {
		for(DynamicObject row : rows) {
			for(String fieldStr : valueMap.keySet()) {
				// 不同公共组件的字段加前缀，防止覆盖
				String[] fields = fieldStr.split("\\_");
				String fieldKey = fields.length > 1 ? fields[1] : fields[0];
				PdsCommonUtils.addMapValue(valueMap, fieldStr, fieldKey, row);
			}
		}
	}
	
	/**
	 * 更新单据汇总字段的值
	 * @param valueMap 需要合计的字段金额
	 * @param billObj 单据对象
	 */
	public static void updateBillSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj) {
		for(Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
			// 不同公共组件的字段加前缀，防止覆盖
			String[] fields = entry.getKey().split("\\_");
			// Uses the part before the first underscore as the bill field, so "bid_amount" is
			// written to "bid". If two keys share that prefix, each one overwrites the last.
			String fieldKey = fields.length == 0 ? entry.getKey() : fields[0];
			billObj.set(fieldKey, entry.getValue());
		}
	}
	
	/**
	 * 执行扩展点方法
	 * @param number 扩展点全名
	 * @param context 上下文对象
	 * @param isFailContinue 校验结果不通过仍然执行
	 */
	public static void executeReferPrice(String number, ExtPluginContext context, boolean isFailContinue) {
		// All handlers registered for the extension point number are fetched, and then run in list
		// order.
		List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
		for(IExtPluginHandler handler : handlers) {
			// Once a handler marks the context as failed, the remaining handlers are skipped,
			// unless isFailContinue is true.
			if(isFailContinue || context.isSucced()) handler.process(context);
		}
	}
}
