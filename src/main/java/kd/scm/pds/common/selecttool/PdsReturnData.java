/*
 * Collects the invited suppliers and a condition text from the form, puts them into the context's
 * parameter map and returns that map to the parent view. Nothing is returned when a pick scheme is
 * set and the tool's appid is not "sou". getSupplierIds records success on the context, and
 * getQueryCondition runs only after it succeeds.
 */
package kd.scm.pds.common.selecttool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class PdsReturnData implements IPdsReturnData<SupplierContext> {

	private static final long serialVersionUID = 1L;

	@Override
	public void returnData(SupplierContext context) {
		String appId = context.getToolObj().getString("appid");
		if (null != context.getPickSchemeObj() && !"sou".equals(appId)) {
			return;
		}
		Map<String, Object> paramMap = context.getParamMap();
		getSupplierIds(context, paramMap);
		if (!context.isSucced()) {
			return;
		}
		getQueryCondition(context, paramMap);
		context.getView().returnDataToParent(paramMap);
	}

	private void getSupplierIds(SupplierContext context, Map<String, Object> paramMap) {
		DynamicObjectCollection supplierObjs = context.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		List<Long> supplierIds = null;
		// The first row alone decides the id source for every row: a positive maindata means
		// maindata ids are used, otherwise supplier ids. In both cases only rows marked isinvite
		// count.
		if (supplierObjs.size() > 0 && supplierObjs.get(0).getLong("maindata") > 0) {
			supplierIds = supplierObjs.stream().filter(row -> row.getBoolean("isinvite"))
					.map(e -> e.getLong("maindata")).collect(Collectors.toList());
		} else {
			supplierIds = supplierObjs.stream().filter(row -> row.getBoolean("isinvite"))
					.map(e -> e.getLong("supplier.id")).collect(Collectors.toList());
		}
		// When no row is invited, an error is shown, success is set to false, and returnData sends
		// nothing to the parent.
		if (supplierIds.size() == 0) {
			context.getView().showErrorNotification(
					ResManager.loadKDString("未筛选出符合条件的供应商。", "PdsReturnData_0", "scm-pds-common", new Object[] {}));
			context.setSucced(false);
		} else {
			paramMap.put("supplier", supplierIds);
			context.setSucced(true);
		}

	}

	/**
	 * The description is prefixed with the package name (managetype "2") or the purchase-list name
	 * ("3") and a colon. For example, "P1" and "x" give "P1:x". The map holds the StringBuilder
	 * itself, not a String.
	 */
	private void getQueryCondition(SupplierContext context, Map<String, Object> paramMap) {
		String managetype = (String) paramMap.get("managetype");
		String condition = context.getView().getModel().getDataEntity().getString("description");
		StringBuilder title = new StringBuilder();
		if ("2".equals(managetype)) {
			title.append(paramMap.get("packagename")).append(':');
		} else if ("3".equals(managetype)) {
			title.append(paramMap.get("purlistname")).append(':');
		}
		paramMap.put("condition", title.append(condition));
	}
}
