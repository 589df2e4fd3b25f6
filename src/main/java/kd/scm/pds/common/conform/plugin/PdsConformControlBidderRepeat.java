/*
 * Flags bidding records whose auditor id links them to other records, and writes one detail entry
 * per checked record into the pds_bidder_repeat component of the conform bill. Records come from
 * PdsConformUtils.getSupplierTenderRows, and a record fails when its auditor id is a key of the
 * map returned by getSupplierCountMap. Old entries are cleared first, and the log type then
 * decides which entries are kept. The component is saved before setConformCompResult receives the
 * title, the supplier list, the result id and the entry count.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsConformControlBidderRepeat implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		
		long projectId = context.getTargetObj().getLong("srcbillid");
		// 1、获取供应商投标或报价记录（需要分组）
		List<DynamicObject> rows = PdsConformUtils.getSupplierTenderRows(context);

		long resultId = 0L;
		String title = "";
		StringBuilder sb = new StringBuilder();
		int count = 0;
		// With no records nothing is loaded or saved, so the no-check result is reported with an
		// empty list and a count of 0.
		if (null == rows || rows.size() == 0) {
			resultId = ConformResultEnums.UNNEEDCHECK.getId();
			title = ResManager.loadKDString("本项目无供应商投标或报价记录，无需检查。", "PdsConformControlBidderRepeat_0",
					"scm-pds-common", new Object[0]);
		} else {
			boolean isVerifyOk = true;
			//3.检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			String logType = PdsConformUtils.getLogtype(context);
			
			// The same path groups the rows, fills the stored user and looks each row up in
			// countMap, so changing it changes all three.
			String groupField = "auditor.id";
			// 统计重复数量
			Map<String, Integer> countMap = PdsConformUtils.getSupplierCountMap(rows, groupField);
			// 避免供应商存在多供应商类型跟投标人为一对多的关系，必须验证到具体供应商
			Set<String> bidder_supIdSet = new HashSet<>(rows.size());
			// 3、保存检查信息
			DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
					SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_bidder_repeat");
			DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
			//先把上次的明细删除
			newRows.clear();
			for (DynamicObject row : rows) {
				// Pairing auditor and supplier means that one auditor shared by suppliers 5 and 6
				// gives keys "7_5" and "7_6", so both suppliers are named. A repeated record of
				// the same supplier and auditor is saved again but named only once.
				String bidderId_supId = row.getString(groupField) + "_" + row.getString("supplier.id");
				// 是否不通过
				boolean isUnPass = null != countMap.get(row.getString(groupField));
				//4、当记录方式为无记录时，只保存不符合检查保存条件的记录
				if(!isUnPass && "1".equals(logType)) { continue; }
				
				// Failing rows always reach this point, but passing rows reach it only when the
				// log type is not "1". The entry links back to its source record by entity name
				// and id.
				DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
						row.getDataEntityType().getName(), row.getLong("id"), projectId);
				newRow.set("supplier_id", row.getLong("supplier.id"));
				newRow.set("billno", row.getString("billno"));
				newRow.set("billdate", row.getDate("billdate"));
				newRow.set("user", row.getLong(groupField));
				if (isUnPass) {
					newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
					isVerifyOk = false;
					if (bidder_supIdSet.add(bidderId_supId)) {// 确保不重复
						if (sb.length() > 0) {
							sb.append('、');
						}
						sb.append(row.getString("supplier.name")).append('(');
						sb.append(row.getString("auditor.name")).append(')');
					}
				} else {
					newRow.set("sysresult", ConformResultEnums.PASS.getId());
				}
			}
			if (isVerifyOk) {
				resultId = ConformResultEnums.PASS.getId();
				title = ResManager.loadKDString("本项目无供应商投标人重复。", "PdsConformControlBidderRepeat_1",
						"scm-pds-common", new Object[0]);
			} else {
				resultId = ConformResultEnums.UNPASS.getId();
				title = ResManager.loadKDString("以下供应商投标人重复：", "PdsConformControlBidderRepeat_2",
						"scm-pds-common", new Object[0]);
				// The closing mark is added only on failure, after every name has been appended.
				sb.append('。');
			}
			//检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			if("3".equals(logType)) {
				// Log type "3" keeps no details, but the pass or fail result computed above still
				// stands. count is read after this, so it matches what is saved.
				newRows.clear();
			}
			count = newRows.size();
			PdsCommonUtils.saveDynamicObjects(compObj);
		}
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
	}
}
