/*
 * Keeps the cost data of sourcing list entries in step with the bills that use them. That data is
 * either cost detail records ("src_costdetail") or cost model quote records ("pbd_costquobill").
 * The project's flow config picks the mode through isEnableCostDetail: "0" none, "1" cost detail,
 * "2" cost model. The copy and delete methods branch on that mode. Copying loads the records by
 * project and source entry IDs, clones them, re-keys each clone to its new list entry through a
 * source-entry-to-new-ID map, and saves it; cost detail clones also carry re-keyed copies of their
 * components. Other methods set bill status on audit, resolve the bill or project from a view or
 * its parent, and hand totals, list updates, edit checks and selection to extension plugins looked
 * up by name.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.costmodel.CostQuoteBillInfo;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.costdetail.PdsCostDetailCalcTotalAmount;
import kd.scm.pds.common.costdetail.PdsCostDetailUpdatePurlist;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本明细工具类
 *
 */
public class PdsCostDetailUtils {

	/**
	 * 成本明细-单据审核时修改单据状态
	 * 
	 * @param entityName
	 *            实体
	 * @param rows
	 *            数据
	 * @param isAudit
	 *            是否审核
	 */
	public static void handleCostDetail(String entityName, DynamicObject[] rows, boolean isAudit) {
		// The set keeps each id once, so duplicate rows cause a single load and save.
		Set<Long> idSet = Arrays.asList(rows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		
		handleCostDetail(entityName, idSet, isAudit);
	}

	/**
	 * 成本明细-单据审核时修改单据状态
	 * 
	 * @param entityName
	 *            实体
	 * @param rows
	 *            数据
	 * @param isAudit
	 *            是否审核
	 */
	public static void handleCostDetail(String entityName, DynamicObjectCollection rows, boolean isAudit) {
		// Collects the distinct ids in the same way as the array overload.
		Set<Long> idSet = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		
		handleCostDetail(entityName, idSet, isAudit);
	}
	
	/**
	 * 成本明细-单据审核时修改单据状态
	 * 
	 * @param entityName
	 *            实体
	 * @param idSet
	 *            行编号集合
	 * @param isAudit
	 *            是否审核
	 */
	private static void handleCostDetail(String entityName, Set<Long> idSet, boolean isAudit) {
		QFilter qfilter = new QFilter("id", "in", idSet);
		
		// Loads only the "billstatus" field, since that is the only field this method writes back.
		DynamicObject[] costRows = BusinessDataServiceHelper.load(entityName, "billstatus", qfilter.toArray());
		
		// An unaudit (isAudit false) puts the records back to the saved status rather than leaving
		// them unchanged.
		String billStatus = BillStatusEnum.SAVE.getVal();
		if (isAudit) {
			billStatus = BillStatusEnum.AUDIT.getVal();
		}
		
		for (DynamicObject costRow : costRows) {
			costRow.set("billstatus", billStatus);
		}
		// All loaded records are saved in one call once every status has been set.
		PdsCommonUtils.saveDynamicObjects(costRows);
	}
	
	/**
	 * 获取确定成本明细模型时,过滤条件参数
	 * 
	 * @param billObj
	 *            单据
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> getParamMap(DynamicObject billObj) {
		Map<String, Object> paramMap = new HashMap<>(4);
		
		// "category" and "purlist" are always put, while the three project keys below appear only
		// when a project is referenced, so readers of the map must allow those keys to be absent.
		paramMap.put("category", billObj.get("category.id"));
		paramMap.put("purlist", billObj.get("purlist.id"));
		
		DynamicObject projectObj = billObj.getDynamicObject("project");
		if (null != projectObj) {
			paramMap.put("project", projectObj.get("id"));
			paramMap.put("sourcetype", projectObj.get("sourcetype.id"));
			paramMap.put("srctype", projectObj.get("srctype.id"));
		}
		
		return paramMap;
	}
	
	/**
	 * 成本明模板，计算总金额
	 * 
	 * @param billObj
	 *            实体数据
	 */
	public static void calcTotalAmount(DynamicObject billObj) {
		// The plugin works from the bill object and its entity name in the context and is looked
		// up by the simple class name of PdsCostDetailCalcTotalAmount.
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(billObj);
		context.setEntityId(billObj.getDataEntityType().getName());
		ExtPluginFactory.executeExtplugin(PdsCostDetailCalcTotalAmount.class.getSimpleName(), context, true);
	}
	
	/**
	 * 成本明模板，通过扩展插件更新清单中的值
	 * 
	 * @param view
	 *            视图
	 */
	public static void updatePurlistValue(IFormView view) {
		DynamicObject billObj = view.getModel().getDataEntity();
		// A bill with no cost detail template is left alone.
		if (billObj.getLong("costdetailtpl.id") == 0l) {
			return;
		}
		// For "tnd_costdetail", when both the untaxed and taxed totals are zero, the list update
		// plugin is not run, so the list keeps its current values.
		if (view.getEntityId().equals("tnd_costdetail")
				&& billObj.getBigDecimal("sumamount").compareTo(BigDecimal.ZERO) == 0
				&& billObj.getBigDecimal("sumtaxamount").compareTo(BigDecimal.ZERO) == 0) {
			return;
		} 
		
		ExtPluginContext context = ExtPluginFactory.createContext(view, null, false);
		ExtPluginFactory.executeExtplugin(PdsCostDetailUpdatePurlist.class.getSimpleName(), context, true);
	}
	
	/**
	 * 获取成本明细的上游单据分录ID
	 * 
	 * @param pEntityName
	 *            上游实体
	 * @param entityName
	 *            本实体
	 * @param purlistObj
	 *            标的物
	 * @return long
	 */
	public static long getCostDetailBillId(String pEntityName, String entityName, DynamicObject purlistObj) {
		// Returns 0 unless the parent is a negotiation or decision bill or this entity is
		// "tnd_costdetail". For example, parent "src_decision" with another entity passes this
		// check, skips the two source-entry branches, and returns "purlist.id".
		if (!"src_negotiatebill".equals(pEntityName) && !"src_decision".equals(pEntityName) && !"tnd_costdetail".equals(entityName)) {
			return 0;
		}
		
		// 谈判，取源分录ID
		if ("src_negotiatebill".equals(pEntityName)) {
			return purlistObj.getLong("srcentryid");
		}
		
		// Turns is read only after the negotiation case, because negotiation always uses the
		// source entry.
		String turns = purlistObj.getString("turns");

		// 投标，非谈判00轮次时取源分录ID
		if ("tnd_costdetail".equals(entityName) && !QuoteTurnsEnums.NEGOTIATE00.getValue().equals(turns)) {
			return purlistObj.getLong("srcentryid");
		}
		// 其余情况，直接用标的物
		return purlistObj.getLong("purlist.id");
	}
	
	/**
	 * 根据明细表，构建：分录ID->行索引
	 *
	 * @param rows
	 *            明细行
	 * @return Map<Long, Integer>
	 */
	public static Map<Long, Integer> getEntryId_IndexMap(DynamicObjectCollection rows) {
		// Indexes follow iteration order. If two rows share an id, the later row's index wins.
		Map<Long, Integer> entryId_IndexMap = new HashMap<>(rows.size());
		int index = 0;
		for (DynamicObject row : rows) {
			entryId_IndexMap.put(row.getLong("id"), index++);
		}
		
		return entryId_IndexMap;
	}
	
	/**
	 * 根据明细表，构建：行索引->分录ID
	 *
	 * @param rows
	 *            明细行
	 * @return Map<Integer, Long>
	 */
	public static Map<Integer, Long> getIndex_EntryIdMap(DynamicObjectCollection rows) {
		// Keys run from 0 to size-1 and are paired by position with getEntryId_IndexMap when the
		// two collections line up row for row.
		Map<Integer, Long> index_EntryIdMap = new HashMap<>(rows.size());
		int index = 0;
		for (DynamicObject row : rows) {
			index_EntryIdMap.put(index++, row.getLong("id"));
		}
		
		return index_EntryIdMap;
	}
	
	/**
	 * 根据明细表，构建：分录ID -> 行数据
	 *
	 * @param rows
	 *            明细行
	 * @return Map
	 */
	public static Map<Long, DynamicObject> getEntryId_ObjectMap(DynamicObjectCollection rows) { 
		// Rows are grouped by id and only the first row of each group is kept. So for duplicate
		// ids this map keeps the first row, whereas getEntryId_IndexMap keeps the last index.
		return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}
	
	/**
	 * 设置组件的父级关系ID
	 * 
	 * @param compObj
	 *            源组件
	 * @param newCompObj
	 *            新组件
	 */
	public static void setParentEntryId(DynamicObject compObj, DynamicObject newCompObj) {
		// In these rows, "pid" holds the id of another row in the same collection.
		DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
		
		// If no row has a positive pid, there is no parent link to rebuild.
		boolean hasParnet = rows.stream().anyMatch(e -> e.getLong("pid") > 0l);
		if (!hasParnet) {
			return;
		}
		
		// 根据旧数据，构建：分录ID->行索引
		Map<Long, Integer> entryId_IndexMap = getEntryId_IndexMap(rows);
		
		// 根据新数据，构建：行索引->分录ID
		DynamicObjectCollection newRows = newCompObj.getDynamicObjectCollection("entryentity");
		// The old and new rows are paired by position, so newRows must be in the same order as
		// rows and have at least as many rows.
		Map<Integer, Long> index_EntryIdMap = getIndex_EntryIdMap(newRows);
		
		// 将旧数据的父级ID更新到新数据中
		for (int i = 0; i < rows.size(); i++) {
			// Example: old rows have ids 101 and 102, and row 1 has pid 101. Id 101 is at index 0;
			// if new row 0 has id 501, new row 1 gets pid 501. A pid that is not among the old row
			// ids gives a null lookup, and null is what gets set.
			if (rows.get(i).getLong("pid") > 0l) {
				newRows.get(i).set("pid",
						index_EntryIdMap.get(entryId_IndexMap.get(rows.get(i).getLong("pid"))));
			}
		}
	}

	/**
	 * 获取配比后的工程量
	 * 
	 * @param qty
	 *            工程量
	 * @param ratio
	 *            配比
	 * @return BigDecimal
	 */
	public static BigDecimal getQtyAndRatio(BigDecimal qty, BigDecimal ratio) {
		// A zero quantity or ratio counts as 1, so the other factor passes through. For example,
		// qty 0 and ratio 2.5 give 2.5, and qty 10 and ratio 0 give 10. Both arguments must be
		// non-null.
		qty = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qty;
		ratio = ratio.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : ratio;
		return qty.multiply(ratio);
	}
	
	/**
	 * 构建：提示信息
	 * 
	 * @param parentIndex
	 *            父行索引
	 * @param index
	 *            行索引
	 * @param fileldName
	 *            字段名称
	 * @return StringBuilder
	 */
	public static StringBuilder buildMessage(int parentIndex, int index, String fileldName) {
		// Both indexes are zero-based and shown plus one. A parentIndex of -1 marks a top-level
		// row; otherwise, for example, parentIndex 1 and index 0 give entry row 2, sub-entry row
		// 1.
		StringBuilder sb = new StringBuilder();
		
		// 组件中，父级ID为空时
		if (parentIndex == -1) {
			// 请填写“成本明细分录”第%1$s行：”%2$s“。
			sb.append(String
					.format(ResManager.loadKDString("请填写“成本明细分录”第%1$s行：”%2$s“。",
							"PdsCostDetailUtils_0", "scm-pds-common", new Object[0]),
							index + 1, fileldName));
		} else {
			// 请填写”%3$s“：“成本明细分录”第%1$s行，“成本明细子分录”第%2$s行。
			sb.append(String
					.format(ResManager.loadKDString("请填写”%3$s“：“成本明细分录”第%1$s行，“成本明细子分录”第%2$s行。",
							"PdsCostDetailUtils_1", "scm-pds-common", new Object[0]),
							parentIndex + 1, index + 1, fileldName));
		}
		
		// Each message ends with a newline, so messages from several rows can be appended one
		// after another.
		sb.append('\n');
		
		return sb;
	}
	
	/**
	 * 查看成本明细报表信息
	 * 
	 * @param view
	 *            视图
	 * @param args
	 *            超链接点击参数
	 */
	public static void costDetailQuery(IFormView view, HyperLinkClickArgs args) {
		if (!StringUtils.equals("costdetail", args.getHyperLinkClickEvent().getFieldName())) {
			// 点击的不是成本明细链接字段，不用处理
			return;
		}
		// The default hyperlink handling is cancelled so that only the handling below runs.
		args.setCancel(true);
		
		long entryId = ListSelectUtils.selectOne(view);
		
		QFilter purlistFilter = new QFilter("id", "=", entryId);
		purlistFilter.and("costdetail", "=", "1");
		// Only list entries whose "costdetail" flag is "1" are found. The query also yields the
		// project and supplier used to find the matching cost detail.
		DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlistf7", "project.id,suppliertype,supplier.id",
				purlistFilter.toArray());
		if (null == purlistObj) {
			view.showTipNotification(ResManager.loadKDString("该标的未设置成本明细。", "PdsCostDetailUtils_2", "scm-pds-common", new Object[0]));
			return;
		}

		// The cost detail record must match this list entry, its project and its supplier
		// together.
		QFilter qfilter = new QFilter("purlist", "=", entryId);
		qfilter.and("project", "=", purlistObj.getLong("project.id"));
		qfilter.and("supplier", "=", purlistObj.getLong("supplier.id"));
		DynamicObject costObj = QueryServiceHelper.queryOne("src_costdetail", "id", qfilter.toArray());
		
		if (null == costObj) {
			view.showTipNotification(ResManager.loadKDString("该标的未设置成本明细。", "PdsCostDetailUtils_2", "scm-pds-common", new Object[0]));
			return;
		}
		
		// 打开失败时视为无查询权限
		try {
			// Opens the cost detail query form read-only in a new main tab, keyed by the cost
			// detail id.
			OpenFormUtils.openBillPage(view, "src_costdetailquery", costObj.getLong("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage,
					null, null);
		} catch (Exception e) {
			view.showTipNotification(ResManager.loadKDString("您没有成本明细查询权限，请授权后再查看。",
					"PdsCostDetailUtils_3", "scm-pds-common", new Object[0]));
		}
	}
	
	/**
	 * 获取支持设置成本明细的单据
	 * 
	 * @return Set<String>
	 */
	public static Set<String> allowSetCostDetailEntitys() {
		// A new set is built on each call, so callers may change it freely.
		Set<String> entitySet = new HashSet<>(8);
		entitySet.add("src_project");
		entitySet.add("src_purlist");
		entitySet.add("src_negotiatebill");
		entitySet.add("tnd_tenderbill");
		entitySet.add("tnd_quotebill");
		
		return entitySet;
	}
	
	/**
	 * 单据中，是否启用成本明细/成本明细模板 <br/>
	 * 0：不启用；1：启用成本明细；2：启用成本明细模板
	 * 
	 * @param projectId
	 *            项目编号
	 * @return String
	 */
	public static String isEnableCostDetail(long projectId) {
		// 解析单据
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "id,srctype.id",
				new QFilter[] {new QFilter("id", "=", projectId)});
		
		// A project id that matches no project yields "0" through the null check in the overload.
		return isEnableCostDetail(projectObj);
	}
	
	/**
	 * 单据中，是否启用成本明细/成本明细模板 <br/>
	 * 0：不启用；1：启用成本明细；2：启用成本明细模板
	 * 
	 * @param projectObj
	 *            项目
	 * @return String
	 */
	public static String isEnableCostDetail(DynamicObject projectObj) {
		// 解析单据
		if (null == projectObj) {
			return "0";
		}
		
		// Without a source flow type there is no flow config to read, so cost detail is off.
		long sourceFlowId = projectObj.getLong("srctype.id");
		if (sourceFlowId == 0) {
			return "0";
		}
		
		// Reads "isEnableCostDetail" from the "pds_flowconfig" extension parameters of the source
		// flow, also passing the project id. It defaults to "0" both in the lookup and in the
		// string conversion.
		return PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isEnableCostDetail", "0",
				projectObj.getLong("id")), "0");
	}
	
	/**
	 * 通过界面（当前界面或父界面），获取允许设置成本模型的单据
	 * 
	 * @param view 界面
	 * @return DynamicObject
	 */
	public static DynamicObject getbillObjFromView(IFormView view) {
		String entityId = view.getEntityId();
		
		// The parent view is used without a null check, so callers must pass a view that has a
		// parent.
		String pEntityId = view.getParentView().getEntityId();
		if (!allowSetCostModelEntitys().contains(entityId) && !allowSetCostModelEntitys().contains(pEntityId)) {
			return null;
		}
		
		DynamicObject billObj = null;
		// Online bidding screens take the bill referenced by "viebill", a contract takes its own
		// data, and every other allowed screen takes the parent view's data.
		if ("src_vie_online".equals(entityId) || "tnd_vie_online".equals(entityId)) {
			billObj = view.getModel().getDataEntity().getDynamicObject("viebill");
		} else if ("src_contract".equals(entityId)) {
			billObj = view.getModel().getDataEntity();
		} else {
			billObj = view.getParentView().getModel().getDataEntity();
		}
		
		return billObj;
	}
	
	/**
	 * 从当前界面或其父界面中，获取项目数据
	 * 
	 * @param view 界面
	 * @return DynamicObject
	 */
	public static DynamicObject getProjectObjFromView(IFormView view) {
		// At least one of the view or its parent must pass PdsCommonUtils.isValidBillType.
		if (!PdsCommonUtils.isValidBillType(view) && !PdsCommonUtils.isValidBillType(view.getParentView())) {
			return null;
		}
		
		String entityId = view.getEntityId();

		IFormView pview =view.getParentView();
		if (null == pview) {
			return null;
		}
		String pEntityId = pview.getEntityId();
		if (!allowSetCostModelEntitys().contains(entityId) && !allowSetCostModelEntitys().contains(pEntityId)) {
			return null;
		}
		
		DynamicObject billObj = null;
		// For online bidding and contract screens this returns the same object as
		// getbillObjFromView. Only other screens resolve a project from the component view.
		if ("src_vie_online".equals(entityId) || "tnd_vie_online".equals(entityId)) {
			billObj = view.getModel().getDataEntity().getDynamicObject("viebill");
		} else if ("src_contract".equals(entityId)) {
			billObj = view.getModel().getDataEntity();
		} else {
			billObj = PdsCommonUtils.getProjectObjByCompView(view);
		}
		
		return billObj;
	}
	
	/**
	 * 是否允许编辑成本明细模型
	 * 
	 * @param view
	 * @return boolean
	 */
	public static boolean isAllowEditCostModel(IFormView view) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		
		// The plugin records its verdict in the context, and the verify flag read after the run is
		// the answer.
		ExtPluginFactory.executeExtplugin("PdsCostModelIsAllowEdit", context, true);
		
		return context.isVerifyOk();
	}
	
	/**
	 * 获取前置单据选中值
	 * 
	 * @param view
	 *            视图
	 * @return List<CostQuoteBillInfo>
	 */
	@SuppressWarnings("unchecked")
	public static List<CostQuoteBillInfo> getSelectValues(IFormView view, int[] indexs) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		context.setSelectIndexs(indexs);
		
		ExtPluginFactory.executeExtplugin("PdsCostModelGetSelectValues", context, true);
		
		// The plugin hands back its list under "returnData" in the context's parameter map; if
		// nothing is stored there, null is returned.
		Object data = context.getParamMap().get("returnData");
		if (null == data) {
			return null;
		}

		return (List<CostQuoteBillInfo>) data;
	}
	
	/**
	 * 允许设置组件的单据
	 * 
	 * @return Set
	 */
	public static Set<String> allowSetCostModelEntitys() {
		// Holds all five entities of allowSetCostDetailEntitys plus the comparison, decision,
		// contract and online bidding bills. A new set is built on each call.
		Set<String> entitySet = new HashSet<>(16);
		entitySet.add("src_project");
		entitySet.add("src_purlist");
		entitySet.add("src_negotiatebill");
		entitySet.add("src_scorertask");
		entitySet.add("src_compare");
		entitySet.add("src_compete");
		entitySet.add("src_predecision");
		entitySet.add("src_decision");
		entitySet.add("src_contract");
		entitySet.add("src_vie_online");
		entitySet.add("tnd_tenderbill");
		entitySet.add("tnd_quotebill");
		entitySet.add("tnd_vie_online");
		
		return entitySet;
	}
	
	/**
	 * 获取分录ID
	 * 
	 * @param context
	 * @param billObj
	 * @param row
	 * @param quoteEntryIdMap
	 * @return String
	 */
	public static String getEntryId(ExtPluginContext context, DynamicObject billObj, DynamicObject row,
			Map<String, String> quoteEntryIdMap) {
		// For a billtype "3" row with a map, the mapped list entry is returned, or null when the
		// row id has no entry in the map.
		if("3".equals(row.getString("billtype")) && null != quoteEntryIdMap) {
			return quoteEntryIdMap.get(row.getString("id"));
		}
		// An unsaved row (id not above zero) falls back to its "entryid" field.
		return row.getLong("id") > 0 ? row.getString("id") : row.getString("entryid");
	}
	
	/**
	 * 获取轮次
	 * 
	 * @param context
	 * @param billObj
	 * @param row
	 * @return String
	 */
	public static String getTurns(ExtPluginContext context, DynamicObject billObj, DynamicObject row) {
		// The context must carry a view, because the turn source depends on its entity.
		String entityId = context.getView().getEntityId();
		
		// Online bidding screens keep the turn on the screen's own data, and the negotiation,
		// tender and quote bills keep it on the bill. All other screens read it per row.
		if ("src_vie_online".equals(entityId) || "tnd_vie_online".equals(entityId)) {
			return context.getView().getModel().getDataEntity().getString("turns");
		} 
		if ("src_negotiatebill".equals(entityId) || "tnd_tenderbill".equals(entityId) || "tnd_quotebill".equals(entityId)){
			return billObj.getString("turns");
		} 
		
		return row.getString("turns");
	}
	
	/**
	 * 获取谈判为综合模式时，前置询价表，换行分录ID
	 * 
	 * @param billObj
	 *            数据
	 * @param rows
	 *            分录
	 */
	public static Map<String, String> getQuoteEntryIdMap(DynamicObject billObj, DynamicObjectCollection rows) {
		// Only a negotiation bill with negotiatetype "1" and billstatus "C" gets a map; every
		// other bill gets null.
		if (!"src_negotiatebill".equals(billObj.getDataEntityType().getName())
				|| !"1".equals(billObj.getString("negotiatetype"))
				|| !"C".equals(billObj.getString("billstatus"))) {
			return null;
		}
		
		long projectId = billObj.getLong("project.id");

		// 综合模式，关联分录ID
		Set<String> entryIds = rows.stream().filter(e -> "3".equals(e.getString("billtype")))
				.map(e -> e.getString("id")).collect(Collectors.toSet());
		// Looks up list entries of the project whose source entry is a billtype "3" row. For
		// example, row "77" with a list entry id "905" gives "77"->"905", which getEntryId then
		// returns for that row.
		QFilter qfilters = new QFilter("project", "=", projectId);
		qfilters.and("srcentryid", "in", entryIds);
		DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7", "id,srcentryid", qfilters.toArray());
		
		// Null is also returned when nothing matches, and getEntryId then uses the row's own ids.
		if (null == purlistRows || purlistRows.size() == 0) {
			return null;
		}
		
		Map<String, String> srcentryIdMap = new HashMap<>(purlistRows.size());
		for (DynamicObject purlistRow : purlistRows) {
			srcentryIdMap.put(purlistRow.getString("srcentryid"), purlistRow.getString("id"));
		}
		
		return srcentryIdMap;
	}
	
	/**
	 * 复用第一次报价成本明细数据，进人第二次报价中
	 * 
	 * @param negObj
	 *            谈判通知单
	 * @param newCompData
	 *            询报价综合表
	 */
	public static void copyPreCostModel(DynamicObject negObj, DynamicObject newCompData) {
		// Mode "0" means the project keeps no cost data, so nothing is copied.
		String isEnableCostDetailVal = isEnableCostDetail(negObj.getDynamicObject("project"));
		if ("0".equals(isEnableCostDetailVal)) {
			// 启用成本明细设置0：不启用，1：启用成本明细；2：启用成本明细模板
			return;
		}
		
		String projectId = negObj.getString("project.id");
		String turns = negObj.getString("turns");
		
		DynamicObjectCollection rows = newCompData.getDynamicObjectCollection("entryentity");
		// Maps each source entry to the new row. If two rows share a source entry, the later row
		// wins.
		Map<String, String> idMap = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			idMap.put(row.getString("srcentryid"), row.getString("id"));
		}

		Set<String> srcentryIdSet = rows.stream().map(e ->  e.getString("srcentryid")).collect(Collectors.toSet());
		
		if ("1".equals(isEnableCostDetailVal)) {
			// 成本明细
			copyPreCostDetail(projectId, srcentryIdSet, idMap);
		} else if ("2".equals(isEnableCostDetailVal)) {
			// 成本明细模型
			copyPreCostModel(projectId, turns, srcentryIdSet, idMap);
		}
	}

	/**
	 * 复用第一次报价成本明细数据
	 * 
	 * @param projectId
	 *            项目Id
	 * @param srcentryIdSet
	 *            谈判通知单，清单Id
	 * @param idMap
	 *            成本明细的清单ID-询报价清单Id映射
	 */
	private static void copyPreCostDetail(String projectId, Set<String> srcentryIdSet, Map<String, String> idMap) {
		// Cost detail records share their primary key with their list entry, so the source entry
		// ids act directly as cost detail ids. Non-numeric ids throw NumberFormatException.
		Set<Long> idSet = srcentryIdSet.stream().map(e -> Long.parseLong(e)).collect(Collectors.toSet());
		
		// 查找关联采购清单的成本明细集合
		QFilter qfilters = new QFilter("project", "=", Long.parseLong(projectId)).and("id", "in", idSet);
		DynamicObject[] costDetailObjs = PdsCommonUtils.loadBillObjsByQFilter("src_costdetail",
				qfilters);
		
		if (costDetailObjs.length == 0) {
			return;
		}
		
		// 复制成本明细
		cloneCostDetailRecords(costDetailObjs, idMap);
	}
	
	/**
	 * 将成本明细模型，复用第一次报价数据
	 * 
	 * @param projectId
	 *            项目Id
	 * @param turns
	 *            轮次
	 * @param srcentryIdSet
	 *            谈判通知单，清单Id
	 * @param idMap
	 *            成本明细的清单ID-询报价清单Id映射
	 */
	private static void copyPreCostModel(String projectId, String turns, Set<String> srcentryIdSet,
			Map<String, String> idMap) {
		// 根据清单查找成本明细模型
		QFilter qfilters = new QFilter("quobillid", "=", projectId).and("quobillentryid", "in", srcentryIdSet);
		// Cost model records hold the project id as a string in "quobillid" and the list entry in
		// "quobillentryid".
		DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("pbd_costquobill",
				qfilters);
		
		if (billObjs.length == 0) {
			return;
		}
		
		// 克隆，并设置为当前轮次
		cloneCostModelRecords(billObjs, idMap, turns);
	}
	
	/**
	 * 将源清单的成本明细，复制到新清单行
	 * 
	 * @param projectId
	 * @param rows
	 */
	public static void copyNegCostDetail(String projectId, DynamicObjectCollection rows) {
		// An empty collection stops here before any query is made.
		if (rows.isEmpty()) {
			return;
		}
		
		// 构建：源分录ID->清单行ID
		Map<String, String> negToQuoteIdMap = buildNegEntryIdMap(rows);
		
		// The map keys are the source entry ids; like cost detail ids, they are parsed to long.
		Set<Long> negEntryIdSet = negToQuoteIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
		
		// 查找关联采购清单的成本明细集合
		QFilter qfilters = new QFilter("project", "=", Long.parseLong(projectId)).and("id", "in", negEntryIdSet);
		// Only cost detail records of this project whose id equals one of the source entries are
		// loaded.
		DynamicObject[] costDetailObjs = PdsCommonUtils.loadBillObjsByQFilter("src_costdetail",
				qfilters);
		
		if (costDetailObjs.length == 0) {
			return;
		}
		
		// 克隆成本明细
		cloneCostDetailRecords(costDetailObjs, negToQuoteIdMap);
	}
	
	
	/**
	 * 删除清单对应的成本明细
	 * 
	 * @param projectId 项目ID
	 * @param quoteEntryIds 清单ID
	 */
	public static void deleteNegCostDetail(long projectId, Set<Long> quoteEntryIds) {
		if (quoteEntryIds.isEmpty()) {
			return;
		}

		// This method checks the mode itself with another project query and deletes only in mode
		// "1".
		if (!"1".equals(PdsCostDetailUtils.isEnableCostDetail(projectId))) {
			return;
		}

		QFilter delFilter = new QFilter("project", "=", projectId).and("id", "in", quoteEntryIds);

		// The filter combines the project with the entry ids, so records of other projects that
		// share an id are kept.
		DeleteServiceHelper.delete("src_costdetail", delFilter.toArray(),
				10000);
	}
	
	/**
	 * 将成本明细模型，复用第一次报价数据
	 * 
	 * @param projectId
	 * @param rows
	 */
	public static void copyNegCostModel(String projectId, DynamicObjectCollection rows) {
		// An empty collection stops here before any query is made.
		if (rows.size() == 0) {
			return;
		}
		
		// 构建：清单行id<->第一次报价表分录id
		Map<String, String> negToQuoteIdMap = buildNegEntryIdMap(rows);
		
		// 查询第一次报价表清单的成本明细模型
		Set<String> negEntryIdSet = negToQuoteIdMap.keySet();
		
		// 查找关联采购清单的成本明细集合（成本明细模型）
		QFilter qfilters = new QFilter("quobillid", "=", projectId).and("quobillentryid", "in", negEntryIdSet);
		// Loads the cost model records of the source entries for this project; the clones keep
		// their turns because null is passed below.
		DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("pbd_costquobill",
				qfilters);
		
		if (billObjs.length == 0) {
			return;
		}
		
		// 克隆，轮次保持不变
		cloneCostModelRecords(billObjs, negToQuoteIdMap, null);
	}
	
	/**
	 * 删除清单对应的成本明细模型
	 * 
	 * @param projectId
	 * @param quoteEntryIds
	 */
	public static void deleteNegCostModel(String projectId, Set<String> quoteEntryIds) {
		// An empty set stops here. Unlike deleteNegCostDetail, this method does not check the
		// mode.
		if (quoteEntryIds.isEmpty()) {
			return;
		}

		QFilter delFilter = new QFilter("quobillid", "=", projectId).and("quobillentryid", "in",
				quoteEntryIds);

		DeleteServiceHelper.delete("pbd_costquobill", delFilter.toArray(),
				10000);
	}
	
	/**
	 * 构建源分录-新行关系MAP
	 * 
	 * @param rows
	 * @return Map<String, String>
	 */
	private static Map<String, String> buildNegEntryIdMap(DynamicObjectCollection rows) {
		// Duplicate source entries keep the id of the last row.
		Map<String, String> idMap = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			idMap.put(row.getString("srcentryid"), row.getString("id"));
		}
		
		return idMap;
	}
	
	/**
	 * 克隆成本明细数据
	 * 
	 * @param costDetailObjs
	 *            要克隆的数据
	 * @param idMap
	 *            成本明细的清单ID-询报价清单Id映射
	 */
	private static void cloneCostDetailRecords(DynamicObject[] costDetailObjs, Map<String, String> idMap) {
		CloneUtils cloneUtils = new CloneUtils(true, true);
		List<DynamicObject> newbills = new ArrayList<>(costDetailObjs.length);
		
		// Map<组件标识，list<组件数据>>
		Map<String, List<DynamicObject>> compMap = new LinkedHashMap<>();
		for (DynamicObject costDetailObj : costDetailObjs) {
			// Records whose id has no new entry in the map are skipped and not cloned.
			String newEntryId = idMap.get(costDetailObj.getString("id"));
			if (StringUtils.isBlank(newEntryId)) {
				continue;
			}

			// The clone gets the new entry id as both its id and its "purlist_id", keeping the
			// rule that a cost detail's key is its list entry id.
			DynamicObject newbill = (DynamicObject) cloneUtils.clone(costDetailObj.getDataEntityType(), costDetailObj);

			// 将（询报价清单ID，标的物ID）均设置新ID
			long newEntryIdLong = Long.parseLong(newEntryId);
			newbill.set("id", newEntryIdLong);
			newbill.set("purlist_id", newEntryIdLong);

			// 将成本明细组件数据复制
			List<String> compKeys = ComponentUtils.getCompKeyListByTemplate(costDetailObj.getDynamicObject("template"));
			for (String compKey : compKeys) {
				DynamicObject compObj = ComponentUtils.getCompDataFromDB(costDetailObj, compKey);
				if (null == compObj) {
					continue;
				}

				// The clone gets a new primary key before "parentid" is set from the bill's key,
				// and that key is read after the bill's id was replaced.
				DynamicObject newComp = (DynamicObject) cloneUtils.clone(compObj.getDataEntityType(), compObj);

				// 为组件数据设置新主键
				PdsCommonUtils.setPrimaryKey(newComp);

				// 设置父级ID为新的明细数据ID
				newComp.set("parentid", newbill.getPkValue());
				
				// 类型为3的组件，按行索引重建pid父级关系
				if ("3".equals(newComp.getString("type"))) {
					// Type "3" components have parent-linked rows. The link is rebuilt from the
					// ids the cloned rows hold at this point, matched by row position.
					setParentEntryId(compObj, newComp);
				}
				
				List<DynamicObject> clist = compMap.computeIfAbsent(compKey, k -> new ArrayList<>());
				clist.add(newComp);
			}

			newbills.add(newbill);
		}

		// Bills are saved before their components, and each component group is then saved as a
		// batch.
		PdsCommonUtils.saveDynamicObjects(newbills);

		// 保存组件
		for (List<DynamicObject> compList : compMap.values()) {
			PdsCommonUtils.saveDynamicObjects(compList);
		}
	}
	
	/**
	 * 克隆成本明细模型
	 * 
	 * @param billObjs 模型数组
	 * @param idMap 源清单分录ID->新清单分录ID映射MAP
	 * @param turns 轮次，为空时不修改
	 */
	private static void cloneCostModelRecords(DynamicObject[] billObjs, Map<String, String> idMap, String turns) {
		List<DynamicObject> newbills = new ArrayList<>(billObjs.length);
		
		for (DynamicObject billObj : billObjs) {
			// Records are matched by their list entry; those with no new entry in the map are
			// skipped.
			String newEntryId = idMap.get(billObj.getString("quobillentryid"));
			if (StringUtils.isBlank(newEntryId)) {
				continue;
			}

			// 设置新的清单分录ID
			DynamicObject newbill = (DynamicObject) OrmUtils.clone(billObj, false, true);
			newbill.set("quobillentryid", newEntryId);
			// A null turn keeps the source turn, as used by copyNegCostModel; copyPreCostModel
			// passes the current turn instead.
			if (turns != null) {
				newbill.set("turns", turns);
			}

			newbills.add(newbill);
		}

		PdsCommonUtils.saveDynamicObjects(newbills);
	}
	
	/**
	 * 删除项目生效时，已存在的的成本明细
	 * 
	 * @param idList
	 *            项目Id集合
	 * @param billIdList
	 *            要生效清单Id集合
	 */
	public static void deleteCostByBillIds(List<Long> idList, List<Long> billIdList) {
		if (billIdList.isEmpty()) {
			return;
		}
		
		// The ids are converted to strings for the "parentid" filter.
		Set<String> billIds = billIdList.stream().map(String::valueOf).collect(Collectors.toSet());
		
		// 项目的询定价标的物
		QFilter purlistFilter = new QFilter("project", "in", idList);
		purlistFilter.and("parentid", "in", billIds);
		// Finds the list entries of all the given projects that belong to the bills being made
		// effective.
		DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7", "id",
				purlistFilter.toArray());
		
		if (purlistRows.isEmpty()) {
			return;
		}

		// The same entry list is passed for every project, but each delete also filters by that
		// project, so only records of that project go.
		for (Long projectId : idList) {
			String isEnableCostDetail = isEnableCostDetail(projectId.longValue());

			if ("1".equals(isEnableCostDetail)) {
				Set<Long> entryIds = purlistRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				// deleteNegCostDetail looks the mode up again for the same project before
				// deleting.
				deleteNegCostDetail(projectId, entryIds);
			} else if ("2".equals(isEnableCostDetail)) {
				Set<String> entryIds = purlistRows.stream().map(e -> e.getString("id")).collect(Collectors.toSet());
				deleteNegCostModel(String.valueOf(projectId), entryIds);
			}
		}
	}
	
	/**
	 * 复制成本明细数据
	 * 
	 * @param projectId
	 *            项目ID
	 * @param rows
	 *            清单分录
	 */
	public static void copyCostData(String projectId, DynamicObjectCollection rows) {
		if (rows.isEmpty()) {
			return;
		}
		
		// projectId must be numeric; the mode then decides between copying cost details and cost
		// models.
		String isEnableCostDetail = isEnableCostDetail(Long.parseLong(projectId));
		
		if ("1".equals(isEnableCostDetail)) {
			PdsCostDetailUtils.copyNegCostDetail(projectId, rows);
		} else if ("2".equals(isEnableCostDetail)) {
			PdsCostDetailUtils.copyNegCostModel(projectId, rows);
		}
	}
	
	/**
	 * 清单删除时，删除成本明细信息
	 * 
	 * @param projectId
	 *            项目ID
	 * @param entryIds
	 *            被删除的清单ID
	 * @param isEnableCostDetail
	 *            0：不启用；1：启用成本明细；2：启用成本明细模板
	 */
	public static void deleteCostByEntryIds(long projectId, Set<String> entryIds, String isEnableCostDetail) {
		// The caller supplies the mode, so no project query is made here.
		if (entryIds.isEmpty()) {
			return;
		}

		if ("1".equals(isEnableCostDetail)) {
			Set<Long> idSet = entryIds.stream().map(Long::parseLong).collect(Collectors.toSet());

			QFilter delFilter = new QFilter("project", "=", projectId).and("id", "in", idSet);

			DeleteServiceHelper.delete("src_costdetail", delFilter.toArray(),
					10000);
		} else if ("2".equals(isEnableCostDetail)) {
			// As in the other cost model filters, "quobillid" is compared with the project id as a
			// string.
			QFilter delFilter = new QFilter("quobillid", "=", String.valueOf(projectId)).and("quobillentryid", "in", entryIds);

			DeleteServiceHelper.delete("pbd_costquobill", delFilter.toArray(),
					10000);
		}
	}

	/**
	 * 按项目删除成本明细信息
	 * 
	 * @param projectIds
	 *            项目ID
	 */
	public static void deleteCostByProjectIds(List<Long> projectIds) {
		if (projectIds.isEmpty()) {
			return;
		}

		// Both kinds of cost data are deleted whatever the project's mode is.
		QFilter delFilter = new QFilter("project", "in", projectIds);

		DeleteServiceHelper.delete("src_costdetail", delFilter.toArray(),
				10000);

		// Project ids become strings to match the string form stored in "quobillid".
		QFilter delFilter2 = new QFilter("quobillid", "in", projectIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toList()));

		DeleteServiceHelper.delete("pbd_costquobill", delFilter2.toArray(),
				10000);
	}
	
}
