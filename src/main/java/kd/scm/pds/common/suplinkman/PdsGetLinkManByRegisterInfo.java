/*
 * Fills supplier contacts from the header fields of supplier base data loaded by
 * PdsLinkManFacade.getSupplierObjs. Each supplier that has no contact yet and a non-blank linkman
 * field gets one new map.
 */
package kd.scm.pds.common.suplinkman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.SupplierUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取供应商联系人信息实现类（通过供应商注册信息获取）
 */
public class PdsGetLinkManByRegisterInfo implements IPdsLinkManHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsLinkManContext context) {
			getSupplierLinkMans(context);
	}

	protected void getSupplierLinkMans(PdsLinkManContext context) {
		PdsLinkManFacade.getSupplierObjs(context);
		DynamicObject[] supplierObjs = context.getSupplierObjs();
		if (null == supplierObjs || supplierObjs.length == 0) {
			return;
		}
		// The base-data check looks at the first object only and skips the whole batch when it
		// fails.
		if (!SupplierUtil.isSupplierBaseData(supplierObjs[0])) {
			return;
		}
		for (DynamicObject supplierObj : supplierObjs) {
			long supplierId = SrmCommonUtil.getPkValue(supplierObj);
			if(null != context.getLinkmanMap().get(supplierId)) {
				continue;
			}
			// Suppliers with a blank linkman get no entry at all, rather than an empty one.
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
		linkManMap.put("phone", row.getString("bizpartner_phone"));
		// duty is set to an empty string for each supplier given an entry.
		linkManMap.put("duty", "");
		linkManMap.put("email", row.getString("postal_code"));
		linkManMap.put("address", row.getString("bizpartner_address"));
	}
}
