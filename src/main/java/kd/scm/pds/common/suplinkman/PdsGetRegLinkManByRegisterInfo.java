/*
 * Fills supplier contacts from the header fields linkman, phone, email and address of objects
 * loaded by PdsLinkManFacade.getSupplierObjs, with duty left empty. Suppliers that already hold a
 * contact or have a blank linkman are skipped.
 */
package kd.scm.pds.common.suplinkman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取供应商联系人信息实现类（通过供应商注册信息获取）
 */
public class PdsGetRegLinkManByRegisterInfo implements IPdsLinkManHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsLinkManContext context) {
			getSupplierLinkMans(context);
	}

	protected void getSupplierLinkMans(PdsLinkManContext context) {
		PdsLinkManFacade.getSupplierObjs(context);
		DynamicObject[] supplierObjs = context.getSupplierObjs();
		// A null or empty result from the loader leaves the context unchanged.
		if (null == supplierObjs || supplierObjs.length == 0) {
			return;
		}
		// Unlike PdsGetLinkManByRegisterInfo, no base-data check is made on the loaded objects,
		// and each accepted supplier gets its own new map.
		for (DynamicObject supplierObj : supplierObjs) {
			long supplierId = SrmCommonUtil.getPkValue(supplierObj);
			if(null != context.getLinkmanMap().get(supplierId)) {
				continue;
			}
			if(StringUtils.isBlank(supplierObj.getString("linkman"))) {
				continue;
			}
			Map<String, String> linkManMap = PdsLinkManFacade.createLinkManMap();
			setLinkManValue(linkManMap, supplierObj);
			context.getLinkmanMap().put(supplierId, linkManMap);
		}
	}

	private void setLinkManValue(Map<String, String> linkManMap,DynamicObject row) {
		linkManMap.put("linkman", row.getString("linkman"));
		linkManMap.put("phone", row.getString("phone"));
		linkManMap.put("duty", "");
		linkManMap.put("email", row.getString("email"));
		linkManMap.put("address", row.getString("address"));
	}
}
