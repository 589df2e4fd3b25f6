/*
 * Fills the supplier-selection form from the caller's parameter map, which a SupplierContext
 * carries. initModel first loads the source bill (for the "sou" app) and the sourcing project, and
 * it stops there when neither is found. Later steps read the project, its base-info record and the
 * purchase-list filter that initProject stores on the context. Each later step sets one group of
 * form fields, using the parameters when they are given and otherwise querying purchase-list rows
 * with that shared filter. initPurlist runs last because it needs the pick scheme that
 * initPickScheme stores.
 */
package kd.scm.pds.common.selecttool;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.SrcBizTypeEnums;
import kd.scm.pds.common.inviteenum.SupplierTypeEnum;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

public class PdsInitModel implements IPdsInitModel<SupplierContext> {

	private static final long serialVersionUID = 1L;

	@Override
	public void initModel(SupplierContext context) {
		context.getView().getModel().setValue("appid", context.getParamMap().get("appid"));
		initBillObj(context); // 寻源
		initProject(context);
		// With neither a project nor a bill there is nothing to derive the remaining fields from,
		// so the form keeps only the values set so far.
		if (context.getProjectObj() == null && context.getBillObj() == null) {
			return;
		}
		initPickScheme(context);
		initCategory(context);
		initMaterial(context);
		initPurOrg(context);
		initPurchaseType(context);
		initSupplierType(context);
		initOtherInfo(context);
		initPurlist(context);
	}

	/**
	 * Only a positive pickscheme id triggers the copy. Otherwise no pick scheme is put on the
	 * context, and initPurlist then leaves entryentity2 alone.
	 */
	public void initPickScheme(SupplierContext context) {
		long pickSchemeId = PdsCommonUtils.object2Long(context.getParamMap().get("pickscheme"));
		if (pickSchemeId > 0) {
			// 将选择方案的属性值复制到当前单据
			DynamicObject billObj = context.getView().getModel().getDataEntity(true);
			DynamicObject pickSchemeObj = BusinessDataServiceHelper.loadSingle(pickSchemeId, "src_supplierpick");

			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(pickSchemeObj);
			PdsCommonUtils.copyDynamicObjectValue(pickSchemeObj, billObj, properties, new HashSet<>(), -1);
			context.getView().getModel().setValue("pickscheme", pickSchemeObj);
			context.setPickSchemeObj(pickSchemeObj);
			// The value is read back from the data entity after the copy, so it comes from the
			// scheme; "2" puts the context in all-supplier mode.
			if ("2".equals(context.getView().getModel().getDataEntity().getString("isallsupplier"))) {
				context.setAllSupplier(true);
			}
		}
	}
	
	/**
	 * For appid "sou" the bill is loaded by billid with compkey as the entity name, and the
	 * project field is hidden. For any other app the bid name field is hidden instead. In both
	 * cases billid and compkey are written to the model.
	 */
	public void initBillObj(SupplierContext context) {
		if ("sou".equals(PdsCommonUtils.object2String(context.getParamMap().get("appid"), ""))) {
			context.getView().setVisible(Boolean.FALSE, "project");
			long billId = PdsCommonUtils.object2Long(context.getParamMap().get("billid"));
			String entityName = PdsCommonUtils.object2String(context.getParamMap().get("compkey"), "");
			DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, entityName);
			context.setBillObj(billObj);
			context.getView().getModel().setValue("billno", context.getParamMap().get("billno"));
			context.getView().getModel().setValue("bidname", context.getParamMap().get("title"));
			context.getView().getModel().setValue("isautorefresh", context.getParamMap().get("isautorefresh"));
		} else {
			context.getView().setVisible(Boolean.FALSE, "bidname");
		}
		context.getView().getModel().setValue("billid", context.getParamMap().get("billid"));
		context.getView().getModel().setValue("compkey", context.getParamMap().get("compkey"));
	}

	public void initProject(SupplierContext context) {
		Map<String, Object> paramMap = context.getParamMap();
		long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
		// A project id of 0 means no project; the context's project, base info and filter stay
		// unset.
		if (projectId == 0) {
			return;
		}
		context.getView().getModel().setValue("project", projectId);
		QFilter qfilter = PdsPurlistUtils.getOriginalPurlistQFilter(projectId);
		// purlist_id narrows by row id and package_id by package. When both are given, a row must
		// match both.
		if (null != paramMap.get("purlist_id")) {
			Set<Long> purlistIds = PdsCommonUtils.object2Set(paramMap.get("purlist_id"));
			qfilter.and("id", "in", purlistIds);
		}

		if (null != paramMap.get("package_id")) {
			Set<Long> packageIds = PdsCommonUtils.object2Set(paramMap.get("package_id"));
			qfilter.and("package.id", "in", packageIds);
		}

		// The same id is loaded from two entities: src_project supplies the project fields and
		// src_project_base supplies the business type and amounts.
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		DynamicObject baseinfoObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_base");
		String manageType = PdsCommonUtils.object2String(context.getParamMap().get("managetype"), "");

		// managetype "2" narrows the filter to one package and managetype "3" narrows it to one
		// purchase-list row; any other value keeps the filter as built. For example, managetype
		// "3" with purlistid 42 sets the purlist field to [42] and adds purlist.id = 42.
		switch (manageType) {
		case "2":
			// When present, the value must be a Long, or the cast throws ClassCastException. When
			// it is absent, 0 is still written to the field, but the filter is not narrowed.
			long packageId = paramMap.get("packageid") == null ? 0 : (long) paramMap.get("packageid");
			context.getView().getModel().setValue("package", new Object[] { packageId });
			if (packageId > 0) {
				qfilter = qfilter.and("package.id", "=", packageId);
			}
			break;
		case "3":
			long purlistId = paramMap.get("purlistid") == null ? 0 : (long) paramMap.get("purlistid");
			context.getView().getModel().setValue("purlist", new Object[] { purlistId });
			if (purlistId > 0) {
				qfilter = qfilter.and("purlist.id", "=", purlistId);
			}
			break;
		default:
			break;
		}
		context.setProjectObj(projectObj);
		context.setBaseInfoObj(baseinfoObj);
		context.setPurlistQFilter(qfilter);
	}

	/**
	 * Categories are taken in this order of precedence: explicit category parameters; for a
	 * sell-off source type, the material group whose number the extension data supplies; otherwise
	 * the category of every matching purchase-list row, with duplicates kept because the result is
	 * a list.
	 */
	@SuppressWarnings("unchecked")
	public void initCategory(SupplierContext context) {
		List<Long> categoryList = null;
		Set<Long> categoryIds = PdsCommonUtils.object2Set(context.getParamMap().get("category"));
		if (null != categoryIds && categoryIds.size() > 0) {
			categoryList = categoryIds.stream().collect(Collectors.toList());
		} else if (SourceTypeEnums.getValues(SourceTypeEnums.SELL_OFF.getValue())
				.contains(context.getProjectObj().getString("sourcetype.number"))) {
			String number = context.getExtData().getSellCategoryNumber(context);
			DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialgroup", "id",
					new QFilter[] { new QFilter("number", "=", number) });
			// If no material group has that number, the category field is set to an empty array.
			categoryList = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		} else {
			DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "category.id",
					context.getPurlistQFilter().toArray());
			categoryList = rows.stream().map(row -> row.getLong("category.id")).collect(Collectors.toList());
		}
		context.getView().getModel().setValue("category", categoryList.toArray(new Object[categoryList.size()]));
	}

	/**
	 * Material ids from the purchase list are collected into a set, so rows that share a material
	 * give one value.
	 */
	@SuppressWarnings("unchecked")
	public void initMaterial(SupplierContext context) {
		Set<Long> materialIds = PdsCommonUtils.object2Set(context.getParamMap().get("material"));
		if (null == materialIds || materialIds.size() == 0) {
			DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "material.id",
					context.getPurlistQFilter().toArray());
			materialIds = rows.stream().map(row -> row.getLong("material.id")).collect(Collectors.toSet());
		}
		context.getView().getModel().setValue("material", materialIds.toArray(new Object[materialIds.size()]));
	}

	@SuppressWarnings("unchecked")
	public void initPurOrg(SupplierContext context) {
		Set<Long> purOrgSet = PdsCommonUtils.object2Set(context.getParamMap().get("purorg"));
		if (null == purOrgSet || purOrgSet.size() == 0) {
			// With no purorg parameter, the organisations come from PdsSelectUtils.getPurOrgSet.
			purOrgSet = PdsSelectUtils.getPurOrgSet(context, null);
		}
		context.getView().getModel().setValue("purorg", purOrgSet.toArray(new Object[purOrgSet.size()]));
		if (null != context.getProjectObj()) {
			context.getView().getModel().setValue("purdept",
					SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("purdept")));
			context.getView().getModel().setValue("purgroup",
					SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("purgroup")));
			// Items 1 and 2 are selected together as one comma-delimited value.
			context.getView().getModel().setValue("purgrouptype", ",1,2,");
		}
	}

	/**
	 * The purchase type follows the business type number. BIZTYPE1 or 2 gives "1", BIZTYPE3 gives
	 * both items, and BIZTYPE4 or 5 gives "2". An empty number counts as BIZTYPE3, and any other
	 * number leaves the field unchanged.
	 */
	public void initPurchaseType(SupplierContext context) {
		if (null != context.getProjectObj()) {
			String bizPattern = PdsCommonUtils.object2String(context.getBaseInfoObj().getString("biztype.number"),
					SrcBizTypeEnums.BIZTYPE3.getValue());
			if (SrcBizTypeEnums.BIZTYPE1.getValue().equals(bizPattern)
					|| SrcBizTypeEnums.BIZTYPE2.getValue().equals(bizPattern)) {
				context.getView().getModel().setValue("purchasetype", "1");
			} else if (SrcBizTypeEnums.BIZTYPE3.getValue().equals(bizPattern)) {
				context.getView().getModel().setValue("purchasetype", ",1,2,");
			} else if (SrcBizTypeEnums.BIZTYPE4.getValue().equals(bizPattern)
					|| SrcBizTypeEnums.BIZTYPE5.getValue().equals(bizPattern)) {
				context.getView().getModel().setValue("purchasetype", "2");
			}
		}
	}

	/**
	 * Builds the supplier-type choices, and Qualified is always offered and preselected. Temporary
	 * is offered when the purchasing department number is not "A1". For "A1", Temporary is offered
	 * only when the amount is below the extension limit or the source type is sell-off, and
	 * Special only when the project is special. For example, "A1" with an amount of 50000 and a
	 * limit of 100000 offers Temporary.
	 */
	public void initSupplierType(SupplierContext context) {
		if (null != context.getProjectObj()) {
			Boolean isspecial = context.getProjectObj().getBoolean("isspecial");
			BigDecimal amount = context.getBaseInfoObj().getBigDecimal("amount");
			String purNum = context.getProjectObj().getString("purdept.number");
			String sourcetypeNum = context.getProjectObj().getString("sourcetype.number");
			Map<String, String> comboMap = new HashMap<>(16);
			BigDecimal limitAmount = new BigDecimal("0");
			limitAmount = context.getExtData().getLimitAmount(context);
			comboMap.put(SupplierTypeEnum.QUALIFIED.getValue(), SupplierTypeEnum.QUALIFIED.getName());
			if (!"A1".equals(purNum)) {
				comboMap.put(SupplierTypeEnum.TEMPORARY.getValue(), SupplierTypeEnum.TEMPORARY.getName());
			} else {
				if (amount.compareTo(limitAmount) < 0
						|| SourceTypeEnums.getValues(SourceTypeEnums.SELL_OFF.getValue()).contains(sourcetypeNum)) {
					comboMap.put(SupplierTypeEnum.TEMPORARY.getValue(), SupplierTypeEnum.TEMPORARY.getName());
				}
				if (isspecial) {
					comboMap.put(SupplierTypeEnum.SPECIAL.getValue(), SupplierTypeEnum.SPECIAL.getName());
				}
			}

			ComboEdit suppliertype = (ComboEdit) context.getView().getControl("suppliertype");
			suppliertype.setComboItems(ComboEditUtils.getComboList(comboMap));
			context.getView().getModel().setValue("suppliertype", SupplierTypeEnum.QUALIFIED.getValue());
		}

	}

	public void initOtherInfo(SupplierContext context) {
		// "1" stays as the default when only a bill was loaded; a project overwrites it with its
		// own managetype.
		context.getView().getModel().setValue("managetype", "1");
		if (null != context.getProjectObj()) {
			String managetype = context.getProjectObj().getString("managetype");
			context.getView().getModel().setValue("managetype", managetype);
			DynamicObject bizPattern = context.getBaseInfoObj().getDynamicObject("biztype");
			context.getView().getModel().setValue("biztype", SrmCommonUtil.getPkValue(bizPattern));
			context.getView().getModel().setValue("sourcetype",
					SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("sourcetype")));
			context.getView().getModel().setValue("amount", context.getBaseInfoObj().getBigDecimal("amount"));
			context.getView().getModel().setValue("sourceamount",
					context.getBaseInfoObj().getBigDecimal("sourceamount"));
			context.getView().getModel().setValue("isspecial",
					context.getProjectObj().getBoolean("isspecial"));
			context.getView().getModel().setValue("chassistype",
					SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("chassistype")));
		}
		// expertcount comes from the view's custom parameters; a value of zero or less leaves the
		// field untouched.
		int expertcount = PdsCommonUtils
				.object2Integer(PdsCommonUtils.getCustomParamValue(context.getView(), "expertcount"));
		if (expertcount > 0) {
			context.getView().getModel().setValue("expertcount", expertcount);
		}
	}

	@SuppressWarnings("unchecked")
	public void initPurlist(SupplierContext context) {
		// Invite type "1", or no pick scheme at all, builds no rows.
		if (null == context.getPickSchemeObj() || "1".equals(context.getPickSchemeObj().getString("invitetype"))) {
			return;
		}
		String inviteType = context.getPickSchemeObj().getString("invitetype");
		String orderBy = "2".equals(inviteType) ? "package.packagename" : "purlistseq";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
				"package.id,purlist.id,package.packagename,purlist.materialnane,category.id",
				context.getPurlistQFilter().toArray(), orderBy);
		// When no rows match, the existing rows in entryentity2 are kept rather than cleared.
		if (rows.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
		model.beginInit();
		model.deleteEntryData("entryentity2");
		// 构建结果集
		TableValueSetter ts = new TableValueSetter();

		// Invite type "3" gives one row per purchase-list row, with both ids set. Any other type
		// gives one row per package, in first-seen order of the sorted rows. For example, packages
		// A, A, B give row 0 = A and row 1 = B.
		if ("3".equals(inviteType)) {
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				ts.set("purlistid", row.getLong("purlist.id"), i);
				ts.set("packageid", row.getLong("package.id"), i);
			}
		} else {
			// 每个标段只生成一行
			Set<Long> packageIds = new HashSet<>(rows.size());
			int index = 0;
			for (int i = 0; i < rows.size(); i++) {
				long packageId = rows.get(i).getLong("package.id");
				if (packageIds.add(packageId)) {
					ts.set("packageid", packageId, index++);
				}
			}
		}

		// endInit runs in finally, so the model leaves init mode even if row creation throws.
		try {
			model.batchCreateNewEntryRow("entryentity2", ts);
		} finally {
			model.endInit();
		}
		// The grid is refreshed explicitly because the rows were created between beginInit and
		// endInit.
		context.getView().updateView("entryentity2");

	}
}
