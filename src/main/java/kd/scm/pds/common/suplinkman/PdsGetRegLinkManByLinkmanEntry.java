/*
 * Fills supplier contacts from the entry_link rows of objects loaded by
 * PdsLinkManFacade.getSupplierObjs, with no base-data check. For each supplier lacking a contact,
 * it uses the first default-flagged row with a non-blank name1. Failing that, it uses the first
 * row when its name1 is non-blank.
 */
package kd.scm.pds.common.suplinkman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.SrmCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取供应商联系人信息实现类（通过供应商联系方式获取）
 */
public class PdsGetRegLinkManByLinkmanEntry implements IPdsLinkManHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsLinkManContext context) {
			getRegSupplierLinkMans(context);
	}

	protected void getRegSupplierLinkMans(PdsLinkManContext context) {
		// 获取供应商联系人信息
		PdsLinkManFacade.getSupplierObjs(context);
		DynamicObject[] supplierObjs = context.getSupplierObjs();
		if (null == supplierObjs || supplierObjs.length == 0) {
			return;
		}
		// The objects are not checked for being supplier base data before their entry_link rows
		// are read.
		for (DynamicObject supplierObj : supplierObjs) {
			// 联系人分录
			DynamicObjectCollection rows = supplierObj.getDynamicObjectCollection(
					"entry_link");
			if (rows.size() == 0) {
				continue;
			}
			long supplierId = SrmCommonUtil.getPkValue(supplierObj);
			if (null != context.getLinkmanMap().get(supplierId))
				continue;
			Map<String, String> linkManMap = PdsLinkManFacade.createLinkManMap();
			Boolean isdefault = false;
			// Example: with no row flagged as default, rows [blank name1, named] yield no contact,
			// since only the first row is the fallback.
			for (DynamicObject row : rows) {
				boolean isDefaultLinkman = row.getBoolean("isdefault_link")
						&& !StringUtils.isBlank(row.getString("name1"));
				if (isDefaultLinkman) {
					setLinkManValue(linkManMap, row);
					context.getLinkmanMap().put(supplierId, linkManMap);
					isdefault = true;
					break;
				}
			}
			// 没有默认联系人时取第一行
			if (!isdefault && rows.size() > 0 && !StringUtils.isBlank(rows.get(0).getString("name1"))) {
				setLinkManValue(linkManMap, rows.get(0));
				context.getLinkmanMap().put(supplierId, linkManMap);
			}
		}
	}

	/**
	 * The contact's phone comes from mobile1, and the map keys match those written by the other
	 * handlers.
	 */
	private void setLinkManValue(Map<String, String> linkManMap,DynamicObject row) {
		linkManMap.put("linkman", row.getString("name1"));
		linkManMap.put("phone", row.getString("mobile1"));
		linkManMap.put("duty", row.getString("duty"));
		linkManMap.put("email", row.getString("email1"));
		linkManMap.put("address", row.getString("address1"));
	}
}
