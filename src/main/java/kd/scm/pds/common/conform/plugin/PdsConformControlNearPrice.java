/*
 * Fails suppliers whose local-currency quote on a purchase item lies within a set percentage of
 * that item's ceiling price. The percentage comes from check item C022410 and defaults to "5". The
 * project's tax type and decision type choose, through PdsVieHelper, the quote field that is read
 * with the "loc" and "max" prefixes. Matching items are loaded from src_purlistf7 and each
 * non-zero pair is scored. Entries go into the pds_control_price component, sorted by closeness
 * rate in descending order, and each failing supplier is named once in the summary.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 报价接近起标价检查
 */
public class PdsConformControlNearPrice implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");

		// 校验规则中的参数
		String valueStr = PdsConformUtils.getCheckItemParamValue(context, "C022410", "5");
		// 接近百分比
		BigDecimal baseValue = PdsCommonUtils.object2BigDecimal(valueStr);

		String title = "";
		long resultId = 0L;
		StringBuilder sb = new StringBuilder();
		int count = 0;
		
 		//从项目中获取计税方式、决标方式
 		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project_base", "taxtype,decisiontype",
 				new QFilter[] { new QFilter("id", "=", projectId) });
		// 计税方式
		String taxType = null != projectObj ? projectObj.getString("taxtype") : "2";
		// 决定方式
		String decisionType = null != projectObj ? projectObj.getString("decisiontype") : "1";
		// 对应计税、决标方式的报价字段
		String fieldName = PdsVieHelper.getVieValueField("1", taxType, decisionType);
		// 本位币有效报价
		String valueName = "loc" + fieldName;
		// 起标价
		String maxValueName = "max" + fieldName;
		// The field names above fall back to tax type "2" and decision type "1" when the project
		// is not found. This filter keeps only the project's items in status C to F whose ceiling
		// price is not zero.
		QFilter qfilters = new QFilter("project", "=", projectId);
		// 按标物状态过滤
		qfilters.and("entrystatus", "in", PdsCommonUtils.buildSet("C", "D", "E", "F"));
		// 查询的标物，起标价不能为零
		qfilters.and(maxValueName, "!=", BigDecimal.ZERO);
		// 供应商类型，供应商，标物，本位币, 本位币有效报价, 起标价
		String selectFields = "id,suppliertype,supplier,purlist,loccurr," + valueName + ',' + maxValueName;
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilters.toArray());

		if (null == rows || rows.length == 0) {
			resultId = ConformResultEnums.UNNEEDCHECK.getId();
			title = ResManager.loadKDString("本项目无符合条件的标的，无需检查。", "PdsConformControlNearPrice_0",
					"scm-pds-common", new Object[0]);
		} else {
			boolean isVerifyOk = true;
			// 3.检查序时簿的记录方式记录方式不记录，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			String logType = PdsConformUtils.getLogtype(context);
			// 3、保存检查信息
			DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
					SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_control_price");
			DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
			//先把上次的明细删除
			newRows.clear();
			
			Set<Long> supplierIdSet = new HashSet<>();// 已经不符合条件过的供应商Id
			BigDecimal hundred = new BigDecimal(100);
			for (DynamicObject row : rows) {
				// Rows where either value is zero are skipped before dividing, because the ceiling
				// filter alone does not rule out a zero quote.
				BigDecimal value = row.getBigDecimal(valueName);
				BigDecimal maxValue = row.getBigDecimal(maxValueName);
				// 跳过两值为零的
				if (value.compareTo(BigDecimal.ZERO) == 0 || maxValue.compareTo(BigDecimal.ZERO) == 0) { continue; }
				// 接近度
				BigDecimal diffrate = value.subtract(maxValue).abs().divide(maxValue, 10, RoundingMode.HALF_DOWN);
				// The rate is |quote − ceiling| / ceiling, kept to 10 decimals, and a record fails
				// when rate × 100 is at most the percentage. With a ceiling of 100 and 5%, a quote
				// of 96 gives 0.04, or 4 ≤ 5, and fails, while a quote of 90 gives 10 and passes.
				// A quote above the ceiling is measured the same way.
				boolean isUnPass = diffrate.multiply(hundred).compareTo(baseValue) <= 0;
				//4、当记录方式为无记录时，只保存不符合检查保存条件的记录
				if (!isUnPass && "1".equals(logType)) { continue; }
				
				// Entries point to src_analysetool with the item row's id. Passing rows get here
				// only when the log type is not "1".
				DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows, "src_analysetool",
						row.getLong("id"), projectId);
				newRow.set("supplier_id", row.getLong("supplier.id"));
				newRow.set("purlist_id", row.getLong("purlist.id"));
				newRow.set("price", value);// 本位币报价
				newRow.set("maxprice", maxValue);// 起标价
				newRow.set("diffrate", diffrate);
				newRow.set("currency", row.get("loccurr"));
				
				if (isUnPass) {
					newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
					isVerifyOk = false;
					// A supplier failing on several items gets one entry per item but is named
					// only once in the summary.
					if (supplierIdSet.add(row.getLong("supplier.id"))) {// 确保不重复
						if (sb.length() > 0) {
							sb.append('、');
						}
						sb.append(row.getString("supplier.name"));
					}
				} else {
					newRow.set("sysresult", ConformResultEnums.PASS.getId());
				}
			}
			if (isVerifyOk) {
				resultId = ConformResultEnums.PASS.getId();
				// The threshold shown is the raw parameter text, and the percent sign is passed as
				// an argument to the format string.
				title = String.format(ResManager.loadKDString("本项目无供应商报价接近起标价，接近度均小于 %1$s%2$s。",
						"PdsConformControlNearPrice_1", "scm-pds-common", new Object[0]), valueStr, "%");
			} else {
				resultId = ConformResultEnums.UNPASS.getId();
				title = String.format(ResManager.loadKDString("以下供应商报价接近起标价，接近度 ≥ %1$s%2$s：",
						"PdsConformControlNearPrice_2", "scm-pds-common", new Object[0]), valueStr, "%");
				sb.append('。');
			}
			//检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			if("3".equals(logType)) {
				// Log type "3" discards all details after the result has been decided.
				newRows.clear();
			}
			count = newRows.size();
			// Sorting happens after count is read and before saving, so the stored entries run
			// from the largest rate down.
			PdsSortUtils.sortDynamicObjectCollection(newRows, "diffrate desc");
			PdsCommonUtils.saveDynamicObjects(compObj);
		}
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
	}
}
