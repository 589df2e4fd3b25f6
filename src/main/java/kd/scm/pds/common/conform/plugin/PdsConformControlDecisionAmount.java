/*
 * Compares a project's decided amounts against its budget amount under the budget-control
 * settings, and records one detail entry per compared amount in the pds_conformamount component.
 * The settings, the budget amount and the decided amounts all come from PdsConformUtils.
 * budgetVerify judges each map entry, and a non-empty message means the entry fails. There is no
 * no-check branch: an empty amount map leaves the result as pass with zero entries.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 定标金额检查
 */
public class PdsConformControlDecisionAmount implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");
		//预算控制配置信息
		Map<String, String> buggetControlMap = PdsConformUtils.getBudgetControlMap(context);
		//获取预算金额
		BigDecimal budgetAmount = PdsConformUtils.getBudgetAmount(projectId, buggetControlMap);
		//获取定标信息
		Map<String, BigDecimal> decisionAmtMap = PdsConformUtils.getDecisionAmount(projectId, buggetControlMap);
		
		long resultId = 0L;
		String title = "";
		StringBuilder sb = new StringBuilder();
		int count = 0;
		
		//项目信息
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "currency.id",
				new QFilter[] { new QFilter("id", "=", projectId) });
		//项目币种
		long currencyId = null == projectObj ? 0 : projectObj.getLong("currency.id");

		boolean isVerifyOk = true;
		//检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
		String logType = PdsConformUtils.getLogtype(context);

		//保存检查信息
		DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
				SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_conformamount");
		DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
		//先把上次的明详删除
		newRows.clear();
		for (Map.Entry<String, BigDecimal> entry : decisionAmtMap.entrySet()) {
			StringBuilder message = PdsConformUtils.budgetVerify(buggetControlMap, entry, budgetAmount);
			
			// Keys are split on the pipe, and only the first part is read as the supplier id.
			String[] keys = entry.getKey().split("\\|");
			long supplierId = PdsCommonUtils.object2Long(keys[0]);
			BigDecimal decisionAmount = entry.getValue();
			boolean isUnPass = message.length() > 0;
			
			//当记录方式为无记录时，只保存不符合检查保存条件的记录
			if (!isUnPass && "1".equals(logType)) { continue; }
			
			// Entries are created without a source entity or record id, because each one is built
			// from a map entry rather than from a loaded row.
			DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows, null, 0L, projectId);
			newRow.set("amount", decisionAmount);
			newRow.set("preamount", budgetAmount);
			// currencyId is 0 when the project row is not found, so the entries then carry
			// currency 0.
			newRow.set("currency", currencyId);
			// A key whose first part equals the project id is stored with supplier 0 instead of an
			// id.
			newRow.set("supplier", (supplierId == projectId) ? 0L : supplierId);
			
			if (isUnPass) {
				newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
				newRow.set("description", message);
				isVerifyOk = false;
				// The failure messages from every entry are joined into the summary, and no
				// closing mark is appended here.
				if (sb.length() > 0) {
					sb.append('、');
				}
				sb.append(message);
			} else {
				newRow.set("sysresult", ConformResultEnums.PASS.getId());
				newRow.set("description", ResManager.loadKDString("项目定标金额满足预估金额要求。", "PdsConformControlDecisionAmount_1",
						"scm-pds-common", new Object[0]));
			}
		}
		if (isVerifyOk) {
			resultId = ConformResultEnums.PASS.getId();
			title = ResManager.loadKDString("项目定标金额满足预估金额要求。", "PdsConformControlDecisionAmount_1",
					"scm-pds-common", new Object[0]);
		} else {
			resultId = ConformResultEnums.UNPASS.getId();
			title = ResManager.loadKDString("项目定标金额不满足预估金额要求：", "PdsConformControlDecisionAmount_0",
					"scm-pds-common", new Object[0]);
		}
		// 3.检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘，
		// 符合条件的进入组件保存数据；
		if ("3".equals(logType)) {
			// Log type "3" discards all details after evaluation, and the overall result is
			// unaffected. count is read afterwards, so it equals the number of saved entries.
			newRows.clear();
		}
		count = newRows.size();
		PdsCommonUtils.saveDynamicObjects(compObj);
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
	}
}
