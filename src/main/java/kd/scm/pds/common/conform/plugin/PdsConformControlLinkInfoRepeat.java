/*
 * Detects suppliers whose contact details (linkman, phone, email, address) match across the
 * project's invitation, enrollment or tender records. Each of the four fields gets its own map
 * from getSupplierCountMap, and a record fails when any of its field values is a key in the
 * matching map. A supplier's identical contact set is processed only once. Each kept record
 * becomes an entry in the pds_linkinforepeat component, and the summary names each failing
 * supplier with the matching values in brackets, built through buildString.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsConformControlLinkInfoRepeat implements IExtPluginHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");
		// 1、获取供应商邀请或报名或投标记录（需要分组）
		List<DynamicObject> supRows = PdsConformUtils.getTenderOrInviteOrEnrollSupplierRows(context);

		long resultId = 0L;
		String title = "";
		StringBuilder sb = new StringBuilder();
		int count = 0;
		// Without records no component is touched, and the no-check result is reported with an
		// empty list and a count of 0.
		if (null == supRows || supRows.size() == 0) {
			resultId = ConformResultEnums.UNNEEDCHECK.getId();
			title = ResManager.loadKDString("本项目无供应商记录，无需检查。", "PdsConformControlLinkInfoRepeat_0",
					"scm-pds-common", new Object[0]);
		} else {
			boolean isVerifyOk = true;
			//3.检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			String logType = PdsConformUtils.getLogtype(context);
			
			// 统计联系人重复数量
			Map<String, Integer> linkmanCountMap = PdsConformUtils.getSupplierCountMap(supRows, "linkman");
			// 统计联系电话重复数量
			Map<String, Integer> phoneCountMap = PdsConformUtils.getSupplierCountMap(supRows, "phone");
			// 统计电子邮件重复数量
			Map<String, Integer> emailCountMap = PdsConformUtils.getSupplierCountMap(supRows, "email");
			// 统计地址重复数量
			Map<String, Integer> addressCountMap = PdsConformUtils.getSupplierCountMap(supRows, "address");

			Set<String> supInfo_supIDSet = new HashSet<>(supRows.size());
			// 3、保存检查信息
			DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
					SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_linkinforepeat");
			DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
			//先把上次的明细删除
			newRows.clear();
			for (DynamicObject row : supRows) {
				// The key joins all four contact values and the supplier id. A supplier listed
				// twice with identical contacts is therefore checked once, while the same supplier
				// with any differing value is checked again. A null field becomes the text "null"
				// in this key.
				String supInfo_supID = row.getString("linkman") + "_" + row.getString("phone") + "_"
						+ row.getString("email") + "_" + row.getString("address") + "_" + row.getString("supplier.id");
				
				if(!supInfo_supIDSet.add(supInfo_supID)) { continue; }// 确保不重复
				
				// Each field is tested on its own, so one matching phone number is enough to fail
				// a record even when the other three values are unique.
				boolean isUnPassLinkman = null != linkmanCountMap.get(row.getString("linkman"));
				boolean isUnPassPhone = null != phoneCountMap.get(row.getString("phone"));
				boolean isUnPassEmail = null != emailCountMap.get(row.getString("email"));
				boolean isUnPassAddress = null != addressCountMap.get(row.getString("address"));
				
				//4、当记录方式为无记录时，只保存不符合检查保存条件的记录
				if(!isUnPassLinkman && !isUnPassPhone && !isUnPassEmail && !isUnPassAddress && "1".equals(logType)) { continue; }
				
				// Failing records always reach this point, while passing records reach it only
				// when the log type is not "1".
				DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
						row.getDataEntityType().getName(), row.getLong("id"), projectId);
				
				newRow.set("supplier_id", row.getLong("supplier.id"));
				newRow.set("linkman", row.getString("linkman"));
				newRow.set("phone", row.getString("phone"));
				newRow.set("email", row.getString("email"));
				newRow.set("address", row.getString("address"));
				if(isUnPassLinkman || isUnPassPhone || isUnPassEmail || isUnPassAddress) {
					newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
					isVerifyOk = false;
					if (sb.length() > 0) { sb.append('、'); }
					sb.append(row.getString("supplier.name")).append('(');
					
					// Only the flagged, non-blank values are listed. A supplier failing on linkman
					// "Li" and phone "123" is shown as "Name(Li、123)", and a supplier whose
					// flagged values are all blank is shown with empty brackets.
					StringBuilder sb2 = new StringBuilder();
					buildString(isUnPassLinkman, row, "linkman", sb2);
					buildString(isUnPassPhone, row, "phone", sb2);
					buildString(isUnPassEmail, row, "email", sb2);
					buildString(isUnPassAddress, row, "address", sb2);
					
					sb.append(sb2).append(')');
				} else {
					newRow.set("sysresult", ConformResultEnums.PASS.getId());
				}
			}
			
			if(isVerifyOk) {
				resultId = ConformResultEnums.PASS.getId();
				title = ResManager.loadKDString("本项目无供应商联系信息重复。", "PdsConformControlLinkInfoRepeat_1",
						"scm-pds-common", new Object[0]);
			} else {
				resultId = ConformResultEnums.UNPASS.getId();
				title = ResManager.loadKDString("以下供应商联系信息重复：", "PdsConformControlLinkInfoRepeat_2",
						"scm-pds-common", new Object[0]);
				sb.append('。');
			}
			//检查序时簿的记录方式‘记录方式不记录’，无操作，有操作’记录所有‘， 符合条件的进入组件保存数据；
			if("3".equals(logType)) {
				// Log type "3" keeps no details once the result is decided. count is read
				// afterwards so that it matches what is saved.
				newRows.clear();
			}
			count = newRows.size();
			PdsCommonUtils.saveDynamicObjects(compObj);
		}
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
	}
	
	/**
	 * Appends the value only when its field failed and the value is not blank, separating values
	 * with '、'. The sb here is the per-supplier builder, not the summary.
	 */
	private void buildString(boolean isUnpass, DynamicObject row, String fieldName, StringBuilder sb) {
		String value = row.getString(fieldName);
		if(isUnpass && !StringUtils.isBlank(value)) {
			if (sb.length() > 0) {
				sb.append('、');
			}
			sb.append(value);
		}
	}
}
