/*
 * Gathers contact details for formal suppliers (bd_supplier) and registered suppliers
 * (src_supplier). The single-supplier methods wrap the id in a one-element set and build a
 * PdsLinkManContext carrying the ids and entity id. runHandlers then runs the registered or
 * default handlers against that one context, and the result is read back per supplier id from the
 * context's linkman map. getSupplierObjs caches loaded supplier objects in the context so it loads
 * them only once. createLinkManMap and getBizPartnerBySupplierIds are helpers offered for handlers
 * to build results and group suppliers.
 */
package kd.scm.pds.common.suplinkman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 供应商联系人获取入口：按顺序执行联系人处理器，先得到联系人的处理器优先。
 * 正式供应商（bd_supplier）默认依次取联系方式分录、注册信息、商家用户；注册供应商（src_supplier）默认依次取联系人分录、注册信息。
 * 联系人信息的键为 linkman、phone、duty、email、address。
 */
@SdkPublic
public class PdsLinkManFacade {

	private static final String BD_SUPPLIER = "bd_supplier";

	private static final String SRC_SUPPLIER = "src_supplier";

	/**
	 * createLinkManMap inserts these keys in this order and uses a LinkedHashMap, so iteration
	 * follows it.
	 */
	private static final String[] LINKMAN_KEYS = { "linkman", "phone", "duty", "email", "address" };

	/**
	 * 获取正式供应商的联系人信息
	 *
	 * @param bdSupplier 供应商（bd_supplier）
	 * @return 联系人信息，无联系人时为空map
	 */
	public static HashMap<String, String> getSupplierLinkMan(DynamicObject bdSupplier) {
		// A null supplier gives an empty map instead of an exception.
		if (null == bdSupplier) {
			return new HashMap<>(8);
		}
		return getSupplierLinkMan(bdSupplier.getPkValue());
	}

	/**
	 * 获取正式供应商的联系人信息
	 *
	 * @param supplierPk 供应商id
	 * @return 联系人信息，无联系人时为空map
	 */
	public static HashMap<String, String> getSupplierLinkMan(Object supplierPk) {
		long supplierId = PdsCommonUtils.object2Long(supplierPk);
		// Goes through the batch path with a one-element set; the batch result leaves out
		// suppliers without contacts, so get can return null here.
		Map<String, String> linkMan = getSupplierLinkMans(PdsCommonUtils.buildSet(supplierId)).get(supplierId);
		// Entries are copied into a new HashMap, so a caller's changes never reach the map held by
		// the context.
		return null == linkMan ? new HashMap<>(8) : new HashMap<>(linkMan);
	}

	/**
	 * 获取注册供应商的联系人信息
	 *
	 * @param srcSupplier 注册供应商（src_supplier）
	 * @return 联系人信息，无联系人时为空map
	 */
	public static HashMap<String, String> getRegSupplierLinkMan(DynamicObject srcSupplier) {
		if (null == srcSupplier) {
			return new HashMap<>(8);
		}
		return getRegSupplierLinkMan(SrmCommonUtil.getPkValue(srcSupplier));
	}

	/**
	 * 获取注册供应商的联系人信息
	 *
	 * @param supplierId 注册供应商id
	 * @return 联系人信息，无联系人时为空map
	 */
	public static HashMap<String, String> getRegSupplierLinkMan(long supplierId) {
		// The context is tagged src_supplier, and handlers are looked up under the
		// registered-supplier handler interface name.
		PdsLinkManContext context = createContext(PdsCommonUtils.buildSet(supplierId), SRC_SUPPLIER);
		// The defaults run in this order: the contact entry first, then the registration info.
		runHandlers(context, IPdsRegLinkManHandler.class.getSimpleName(), new PdsGetRegLinkManByLinkmanEntry(),
				new PdsGetRegLinkManByRegisterInfo());
		Map<String, String> linkMan = context.getLinkmanMap().get(supplierId);
		return null == linkMan ? new HashMap<>(8) : new HashMap<>(linkMan);
	}

	/**
	 * 批量获取正式供应商的联系人信息
	 *
	 * @param supplierIds 供应商id
	 * @return 供应商id对应的联系人信息，无联系人的供应商不在其中
	 */
	public static Map<Long, Map<String, String>> getSupplierLinkMans(Set<Long> supplierIds) {
		// Null or empty input returns at once, without building a context or running handlers.
		if (null == supplierIds || supplierIds.isEmpty()) {
			return new HashMap<>(2);
		}
		// The ids are copied into a new HashSet, so the context never holds the caller's set.
		PdsLinkManContext context = createContext(new HashSet<>(supplierIds), BD_SUPPLIER);
		runHandlers(context, IPdsLinkManHandler.class.getSimpleName(), new PdsGetLinkManByLinkmanEntry(),
				new PdsGetLinkManByRegisterInfo(), new PdsGetLinkManByBizPartnerUser());
		// Returns whatever getLinkmanMap returns, without copying it.
		return context.getLinkmanMap();
	}

	/**
	 * 新建联系人信息，五个键均已放入（值为null）
	 */
	public static Map<String, String> createLinkManMap() {
		// Every value starts as null; a capacity of 8 holds the five keys without resizing (8 ×
		// 0.75 = threshold 6).
		Map<String, String> linkManMap = new LinkedHashMap<>(8);
		for (String key : LINKMAN_KEYS) {
			linkManMap.put(key, null);
		}
		return linkManMap;
	}

	/**
	 * 加载上下文中的供应商（含联系人分录），同一上下文只加载一次
	 *
	 * @param context 联系人上下文
	 */
	public static void getSupplierObjs(PdsLinkManContext context) {
		// A non-null array marks the context as already loaded, and an empty array counts as
		// loaded too.
		if (null != context.getSupplierObjs()) {
			return;
		}
		Set<Long> supplierIds = context.getSupplierIds();
		String entityId = context.getSupplierEntityId();
		// A blank entity id falls back to bd_supplier.
		if (null == entityId || entityId.isEmpty()) {
			entityId = BD_SUPPLIER;
		}
		if (null == supplierIds || supplierIds.isEmpty()) {
			// An empty array rather than null, so later calls return early and callers can iterate
			// without a null check.
			context.setSupplierObjs(new DynamicObject[0]);
			return;
		}
		// Loads full objects, including their entries, for all ids in a single call, using the
		// context's entity type.
		DynamicObject[] supplierObjs = BusinessDataServiceHelper.load(supplierIds.toArray(),
				EntityMetadataCache.getDataEntityType(entityId));
		context.setSupplierObjs(null == supplierObjs ? new DynamicObject[0] : supplierObjs);
	}

	/**
	 * 按商家分组供应商
	 *
	 * @param supplierIds 供应商id
	 * @return 商家id对应的供应商id
	 */
	public static Map<Long, List<Long>> getBizPartnerBySupplierIds(Set<Long> supplierIds) {
		Map<Long, List<Long>> bizPartnerMap = new HashMap<>(8);
		if (null == supplierIds || supplierIds.isEmpty()) {
			return bizPartnerMap;
		}
		// Only id and bizpartner are queried, which is all the grouping needs.
		DynamicObjectCollection rows = QueryServiceHelper.query(BD_SUPPLIER, "id,bizpartner",
				new QFilter[] { new QFilter("id", "in", supplierIds) });
		for (DynamicObject row : rows) {
			long bizPartnerId = row.getLong("bizpartner");
			// Zero means no business partner, and such suppliers are left out of the result.
			if (bizPartnerId == 0) {
				continue;
			}
			// For example, suppliers 1 and 2 with bizpartner 9 and supplier 3 with 0 give {9=[1,
			// 2]}.
			bizPartnerMap.computeIfAbsent(bizPartnerId, key -> new ArrayList<>(2)).add(row.getLong("id"));
		}
		return bizPartnerMap;
	}

	private static PdsLinkManContext createContext(Set<Long> supplierIds, String supplierEntityId) {
		PdsLinkManContext context = new PdsLinkManContext();
		context.setSupplierIds(supplierIds);
		context.setSupplierEntityId(supplierEntityId);
		return context;
	}

	/**
	 * 已注册的扩展处理器优先，未注册时依次执行默认处理器。扩展可实现 IPdsLinkManHandler 或 IPdsRegLinkManHandler。
	 */
	private static void runHandlers(PdsLinkManContext context, String number, Object... defaults) {
		// Extensions are looked up by the handler interface's simple name.
		List<Object> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(number);
		// Any registered extension replaces all of the defaults, so no default handler runs in
		// that case.
		if (null == handlers || handlers.isEmpty()) {
			handlers = Arrays.asList(defaults);
		}
		for (Object handler : handlers) {
			// An object implementing neither interface is skipped; all handlers share one context,
			// so a later handler sees what earlier ones stored.
			if (handler instanceof IPdsLinkManHandler) {
				((IPdsLinkManHandler) handler).process(context);
			} else if (handler instanceof IPdsRegLinkManHandler) {
				((IPdsRegLinkManHandler) handler).process(context);
			}
		}
	}
}
