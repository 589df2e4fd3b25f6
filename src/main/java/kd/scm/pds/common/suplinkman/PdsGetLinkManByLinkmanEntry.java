/*
 * Fills supplier contacts from the entry_linkman rows of supplier base data loaded through
 * PdsLinkManFacade.getSupplierObjs. For each supplier without a contact yet, it uses the first row
 * flagged as default with a non-blank contact person. Failing that, it uses the first row if its
 * contact person is non-blank; otherwise the supplier gets nothing.
 */
package kd.scm.pds.common.suplinkman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.SupplierUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取供应商联系人信息实现类（通过供应商联系方式获取）
 */
public class PdsGetLinkManByLinkmanEntry implements IPdsLinkManHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsLinkManContext context) {
			getSupplierLinkMans(context);
	}

	protected void getSupplierLinkMans(PdsLinkManContext context) {
		// 获取供应商联系人信息
		PdsLinkManFacade.getSupplierObjs(context);
		DynamicObject[] supplierObjs = context.getSupplierObjs();
		if (null == supplierObjs || supplierObjs.length == 0) {
			return;
		}
		// Only the first object is tested, so the whole batch is skipped when it is not supplier
		// base data.
		if (!SupplierUtil.isSupplierBaseData(supplierObjs[0])) {
			return;
		}
		for (DynamicObject supplierObj : supplierObjs) {
			// 联系人分录
			DynamicObjectCollection rows = supplierObj.getDynamicObjectCollection(
					"entry_linkman");
			if (rows.size() == 0) {
				continue;
			}
			long supplierId = SrmCommonUtil.getPkValue(supplierObj);
			if (null != context.getLinkmanMap().get(supplierId))
				continue;
			Map<String, String> linkManMap = PdsLinkManFacade.createLinkManMap();
			Boolean isdefault = false;
			// Example: rows A (not default), B (default, blank name), C (default, named) pick C;
			// rows A (blank name), B (named) with no default pick nothing, since only row A is
			// tried as the fallback.
			for (DynamicObject row : rows) {
				boolean isDefaultLinkman = row.getBoolean("isdefault_linkman")
						&& !StringUtils.isBlank(row.getString("contactperson"));
				if (isDefaultLinkman) {
					setLinkManValue(linkManMap, row);
					context.getLinkmanMap().put(supplierId, linkManMap);
					isdefault = true;
					break;
				}
			}
			// 没有默认联系人时取第一行
			if (!isdefault && rows.size() > 0 && !StringUtils.isBlank(rows.get(0).getString("contactperson"))) {
				setLinkManValue(linkManMap, rows.get(0));
				context.getLinkmanMap().put(supplierId, linkManMap);
			}
		}
	}

	/**
	 * Copies the contact person, phone, post, email and address of the chosen row under the map's
	 * fixed keys.
	 */
	private void setLinkManValue(Map<String, String> linkManMap,DynamicObject row) {
		linkManMap.put("linkman", row.getString("contactperson"));
		linkManMap.put("phone", row.getString("phone"));
		linkManMap.put("duty", row.getString("contactpersonpost"));
		linkManMap.put("email", row.getString("email"));
		linkManMap.put("address", row.getString("address"));
	}
}
