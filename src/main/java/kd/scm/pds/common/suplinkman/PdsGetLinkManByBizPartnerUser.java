/*
 * Fills supplier contacts from the enabled users of each supplier's business partner. Supplier ids
 * from the context are mapped to business partners, and matching partner users are loaded from
 * bos_bizpartneruser. For each partner, one user is picked by
 * SupplierUtil.getQualifiedSupplierUser, and that user's name, phone and email go to each supplier
 * of the partner that has no contact yet in linkmanMap.
 */
package kd.scm.pds.common.suplinkman;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 获取供应商联系人信息实现类（通过供应商商家用户获取）
 */
public class PdsGetLinkManByBizPartnerUser implements IPdsLinkManHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsLinkManContext context) {
			getSupplierLinkMans(context);
	}

	protected void getSupplierLinkMans(PdsLinkManContext context) {
		// 获取供应商商家
		Set<Long> supplierIds = context.getSupplierIds();
		// The map is read as partner id to the supplier ids under it: its keys drive the query and
		// its values are the suppliers filled below.
		Map<Long, List<Long>>  biz_supMap = PdsLinkManFacade.getBizPartnerBySupplierIds(supplierIds);
		QFilter qFilter = new QFilter("bizpartner" ,"in",biz_supMap.keySet());
		qFilter.and(ExtFilterUtils.getStringLikeFilter("usertype", "3"));
		qFilter.and(new QFilter("enable","=","1"));
		qFilter.and(new QFilter("user",">",0));
		// 候选负责人查询字段
		String selectProperties = "user,bizpartner,modifytime,isadmin";
		// Only users with a positive user reference are loaded; when none match, the context is
		// left unchanged.
		DynamicObject[] supplierObjs = BusinessDataServiceHelper.load("bos_bizpartneruser",selectProperties, qFilter
				.toArray());
		if (supplierObjs.length == 0) {
			return;
		}
		// 按商家分组商家用户
		Map<Long,List<DynamicObject>> bizPartnerMap =
				Arrays.stream(supplierObjs).collect(Collectors.groupingBy(obj -> obj.getLong("bizpartner.id")));
		for (Entry<Long,List<DynamicObject>> bizPartner: bizPartnerMap.entrySet()) {
			// 获取符合條件的供应商负责人。
			DynamicObject bizObj = SupplierUtil.getQualifiedSupplierUser(bizPartner.getValue());
			if (Objects.nonNull(bizObj)) {
				// One map is built per partner and the same instance is put for each of its
				// suppliers, so changing it for one supplier changes it for all of them.
				Map<String, String> linkManMap = PdsLinkManFacade.createLinkManMap();
				setLinkManValue(linkManMap, bizObj);
				if (null != biz_supMap.get(bizPartner.getKey())) {
					for (long supplierId:biz_supMap.get(bizPartner.getKey())) {
						// An existing entry is kept, so a contact already in the map is never
						// overwritten.
						if (null != context.getLinkmanMap().get(supplierId))
							continue;
						context.getLinkmanMap().put(supplierId, linkManMap);
					}
				}
			}
		}
	}

	/**
	 * Only linkman, phone and email are set, and only when the user reference is present; other
	 * keys keep what createLinkManMap gave them.
	 */
	private void setLinkManValue(Map<String, String> linkManMap,DynamicObject row) {
		DynamicObject user = row.getDynamicObject("user");
		if (Objects.nonNull(user)) {
			linkManMap.put("linkman", user.getString("name"));
			linkManMap.put("phone", user.getString("phone"));
			linkManMap.put("email", user.getString("email"));
		}
	}
}
