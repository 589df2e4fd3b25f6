/*
 * Resolves the default-value configuration (pds_defaultconfig) that applies to a bill or to a
 * component view opened from it, and fills form fields from that configuration's "entryentity"
 * rows. Each lookup first checks pds_setdefaultvaule through getHasSetDefaultObj, keyed by bill
 * id, source type, parent entity key and entity key, and only falls back to scheme filtering when
 * no record exists. hasSetDefaultValue writes that record, and the first id recorded for a key is
 * kept. setDefaultValue(IFormView) drives the view path: isNeedSetDefaultValue decides whether
 * filling applies, and a handle from PdsDefaultHandleFacotry applies the config. A row's "fieldid"
 * written as "entry.field" marks an entry field rather than a header field.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.defaulthandle.DefaultHandleContext;
import kd.scm.pds.common.defaulthandle.IDefaultHandle;
import kd.scm.pds.common.defaulthandle.PdsDefaultHandleFacotry;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;

public class PdsDefaultConfigUtil {

	/**
	 * Delegates with a null parameter map, so the full overload creates its own map.
	 */
	public static DynamicObject getCompDefatultConfig(DynamicObject billObj, String entityKey, String compKey) {
		return getCompDefatultConfig(billObj, entityKey, compKey, null);
	}

	/**
	 * 获取单据控件默认值配置记录
	 * @param billObj
	 * @param entityKey
	 * @param compKey
	 * @return
	 */
	public static DynamicObject getCompDefatultConfig(DynamicObject billObj, String entityKey, String compKey,
			Map<String, Object> paramMap) {
		// Bills whose entity name PdsCommonUtils.isValidBillType rejects never get a
		// configuration.
		if(!PdsCommonUtils.isValidBillType(billObj.getDataEntityType().getName())) {
			return null;
		}
		long billId = PdsCommonUtils.getPkValue(billObj);
		long srcTypeId = ExtFilterUtils.getBaseIdFromBillObj(billObj, "srctype");
		// A recorded choice takes precedence over scheme filtering; its "defaultvalue" holds the
		// config id, which is then loaded in full.
		DynamicObject objValue = getHasSetDefaultObj(billId, srcTypeId, entityKey, compKey);
		if (null != objValue) {
			return BusinessDataServiceHelper.loadSingle(objValue.getLong("defaultvalue"), "pds_defaultconfig");
		}
		// A map passed in by the caller is modified in place: "entitykey" and "compkey" are
		// written into it and may overwrite the caller's values.
		if (null == paramMap) {
			paramMap = new HashMap<String, Object>(4);
		}
		paramMap.put("entitykey", entityKey);
		paramMap.put("compkey", compKey);
		long schemeId = SchemeFilterUtils.getFirstSchemeId(billObj, "pds_defaultconfig_filter", paramMap);
		// A scheme id of 0 means no scheme matched.
		if (schemeId == 0) {
			// 项目单据本身未配置时，回退到项目基础配置
			if ("src_project".equals(entityKey) && "src_project".equals(compKey)) {
				paramMap.put("compkey", "src_project_base");
				schemeId = SchemeFilterUtils.getFirstSchemeId(billObj, "pds_defaultconfig_filter", paramMap);
				if (schemeId == 0) {
					return null;
				}
			} else {
				return null;
			}
		}
		return BusinessDataServiceHelper.loadSingle(schemeId, "pds_defaultconfig");
	}

	/**
	 * 判断是否需要填充默认值
	 * @param view
	 * @return
	 */
	public static Object isNeedSetDefaultValue(IFormView view) {
		// The parent view's bill normally drives the lookup, but a view whose own entity is
		// registered as a bizobject in pds_biznode is treated as the bill itself.
		IFormView parentView = view.getParentView();
		QFilter nodeFilter = new QFilter("bizobject", QCP.equals, view.getEntityId());
		if (QueryServiceHelper.exists("pds_biznode", new QFilter[] {nodeFilter})) {
			parentView = view;
		}
		// A view with no parent that is not a biz node ends up with a null parentView here and
		// gets null.
		if(null == parentView || !PdsCommonUtils.isValidBillType(parentView)) {
			return null;
		}
		String parentEntityKey = parentView.getEntityId();
		if (Objects.equals(parentEntityKey, "src_projectend")
				|| Objects.equals(parentEntityKey, "ide_formdesigner")
				|| Objects.equals(parentEntityKey, "src_quotebillquery")) {
			return null;
		}

		String entityKey = view.getEntityId();
		long billId = PdsCommonUtils.getPkValue(parentView.getModel().getDataEntity());
		long srcTypeId = ExtFilterUtils.getBaseIdFromBillObj(parentView.getModel().getDataEntity(), "srctype");

		// Entities without a "billstatus" property get null; otherwise only a blank status or the
		// SAVE status continues, so for example an audited bill returns null.
		if(null == parentView.getModel().getDataEntity().getDataEntityType().getProperties().get("billstatus")) {
			return null;
		}
		String billStatus = parentView.getModel().getDataEntity().getString("billstatus");
		if (null != billStatus && billStatus.trim().length() != 0 &&
				!BillStatusEnum.SAVE.getVal().equals(billStatus)) {
			return null;
		}
		
		// The result type varies: a Long config id when a choice is already recorded, the loaded
		// DynamicObject when one is newly resolved, otherwise null; setDefaultValue(IFormView)
		// branches on this.
		DynamicObject defaultObj = getHasSetDefaultObj(billId, srcTypeId, parentEntityKey, entityKey);
		if (null != defaultObj) {
			return defaultObj.getLong("defaultvalue");
		}
		return getCompDefatultConfig(parentView.getModel().getDataEntity(), parentEntityKey, entityKey);
	}
	
	public static void hasSetDefaultValue(IFormView view, long defaultValueId) {
		hasSetDefaultValue(view.getModel().getDataEntity(true), defaultValueId);
	}

	/**
	 * Two object shapes are handled. Without a "pentitykey" property the object is the bill
	 * itself, and both keys are its entity name; for bills that PdsCommonUtils.isNotProjectBill
	 * accepts, srctype is read through "project". With "pentitykey", the object is a component
	 * linked to its bill through "projectf7".
	 */
	public static void hasSetDefaultValue(DynamicObject billObj, long defaultValueId) {
		String parentEntityKey = null;
		String entityKey = null;
		long billId = 0l;
		long srcTypeId = 0l;
		try {
			if (null == billObj.getDataEntityType().getProperties().get("pentitykey")) {
				parentEntityKey = billObj.getDataEntityType().getName();
				entityKey = parentEntityKey;
				billId = billObj.getLong("id");
				if(PdsCommonUtils.isNotProjectBill(parentEntityKey)) {
					srcTypeId = billObj.getLong("project.srctype.id");
				} else {
					srcTypeId = billObj.getLong("srctype.id");
				}
			} else {
				parentEntityKey = billObj.getString("pentitykey");
				entityKey = billObj.getDataEntityType().getName();
				billId = billObj.getLong("projectf7.id");
				srcTypeId = billObj.getLong("projectf7.srctype.id");
			}
		} catch (Exception e) {
			return;
		}
		DynamicObject setDefaultObj = getHasSetDefaultObj(
				billId, srcTypeId, parentEntityKey, entityKey);
		// An existing record is never overwritten, so the first recorded defaultValueId for a key
		// wins.
		if (null != setDefaultObj) {
			return;
		}
		setDefaultObj = BusinessDataServiceHelper.newDynamicObject("pds_setdefaultvaule");
		setDefaultObj.set("billid", billId);
		setDefaultObj.set("srctype", srcTypeId);
		setDefaultObj.set("pentitykey", parentEntityKey);
		setDefaultObj.set("entitykey", entityKey);
		setDefaultObj.set("defaultvalue", defaultValueId);
		SaveServiceHelper.save(new DynamicObject[] {setDefaultObj});
	}

	/**
	 * 获取单据字段默认值
	 * @param billObj
	 * @param entityKey
	 * @param compKey
	 * @param paramName
	 * @param defaultValue
	 * @return
	 */
	public static Object getDefaultValue(DynamicObject billObj, String entityKey, String compKey, String paramName,
			Object defaultValue) {
		return getDefaultValue(billObj, entityKey, compKey, paramName, defaultValue, null);
	}

	/**
	 * 获取单据字段默认值
	 * @param billObj
	 * @param entityKey
	 * @param compKey
	 * @param paramName
	 * @param defaultValue
	 * @return
	 */
	public static Object getDefaultValue(DynamicObject billObj, String entityKey, String compKey, String paramName,
										 Object defaultValue, Map<String, Object> paramMap) {
		// The caller's defaultValue is returned when there is no config, no row matches paramName,
		// or the matching row's value is blank.
		Object paramValue = defaultValue;
		DynamicObject defaultCfgObj = getCompDefatultConfig(billObj, entityKey, compKey, paramMap);
		if (null == defaultCfgObj) {
			return paramValue;
		}
		DynamicObjectCollection rows = defaultCfgObj.getDynamicObjectCollection("entryentity");
		if (null != rows && rows.size() > 0) {
			// Only the first row whose "fieldid" equals paramName exactly is used, so entry fields
			// must be requested with their full "entry.field" key.
			Optional<DynamicObject> optimalObj = rows.stream().filter(e -> {
				return Objects.equals(e.getString("fieldid"), paramName);
			}).findFirst();
			if(optimalObj.isPresent()) {
				Object defaultVauleObj = optimalObj.get().get("defaultvalue");
				if (StringUtils.isNotBlank(defaultVauleObj)) {
					paramValue = defaultVauleObj;
				}
			}
		}
		return paramValue;
	}

	/**
	 * 设置默认值
	 * @param view
	 * @param defaultConfigObj
	 * @param rowIndex
	 */
	public static void setDefaultValue(IFormView view, DynamicObject defaultConfigObj, int rowIndex) {
		// A rowIndex of 0 or more writes into that entry row; a negative index writes header
		// fields.
		if (null == defaultConfigObj) {
			return;
		}
		DynamicObjectCollection defalutCols = defaultConfigObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject defaultCol : defalutCols) {
			String fieldKey = defaultCol.getString("fieldid");
			// Keeps only the second segment of a dotted key, e.g. "entryentity.qty" becomes "qty".
			String[] fieldKeys = fieldKey.split("\\.");
			if (fieldKeys.length > 1) {
				fieldKey = fieldKeys[1];
			}
			// Rows for fields that have no control on this view are skipped.
			Control control = view.getControl(fieldKey);
			if (null == control) {
				continue;
			}
			Object defVal = null;
			// A non-blank "calcformula" is evaluated from "calcformula_tag" against the view's
			// data entity; the static "defaultvalue" string is used only when there is no formula
			// or it yields null.
			if (StringUtils.isNotBlank(defaultCol.getString("calcformula"))) {
				defVal = PdsFormulaUtils.runFormula(view, defaultCol.getString("calcformula_tag"),
						view.getModel().getDataEntity(true), null);
			}
			if(null == defVal) {
				defVal = defaultCol.getString("defaultvalue");
			}
			// Any exception while reading or writing one field is swallowed, so the remaining rows
			// are still applied.
			try {
				Object currVal;
				if(rowIndex >= 0) {
					currVal = view.getModel().getValue(fieldKey, rowIndex);
				} else {
					currVal = view.getModel().getValue(fieldKey);
				}
				// A non-blank current value is kept unless isNeedSetValue treats it as a
				// placeholder.
				if (null != currVal && currVal.toString().trim().length() > 0 &&
						!isNeedSetValue(currVal)) {
					continue;
				}
				if(rowIndex >= 0) {
					view.getModel().setValue(fieldKey, defVal, rowIndex);
				} else {
					view.getModel().setValue(fieldKey, defVal);
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Header-only variant: rowIndex -1 makes every write target header fields.
	 */
	public static void setDefaultValue(IFormView view, DynamicObject defaultConfigObj) {
		setDefaultValue(view, defaultConfigObj, -1);
	}
	
	public static boolean isNeedSetValue(Object currVal) {
		// Numbers are compared as BigDecimal, so 0, 0L and 0.00 all count as unset, while 5 does
		// not; any Boolean counts as unset, so checkbox defaults overwrite either state.
		if (currVal instanceof Number) {
			if(new BigDecimal(currVal.toString()).compareTo(BigDecimal.ZERO) == 0) {
				return true;
			}
		} else if (currVal instanceof Boolean) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as one "fieldid" contains a dot; returns false for a null config, a
	 * type without "entryentity", or no rows.
	 */
	public static boolean isEntryDefaultValue(DynamicObject defaultConfigObj) {
		if (null == defaultConfigObj) {
			return false;
		}
		if(null == defaultConfigObj.getDataEntityType().getProperties().get("entryentity")) {
			return false;
		}
		DynamicObjectCollection defalutCols = defaultConfigObj.getDynamicObjectCollection("entryentity");
		if (defalutCols.size() == 0) {
			return false;
		}
		for (DynamicObject defaultCol : defalutCols) {
			String fieldKey = defaultCol.getString("fieldid");
			String[] fieldKeys = fieldKey.split("\\.");
			if (fieldKeys.length > 1) {
				return true;
			}
		}
		return false;
	}
	
	public static Object setDefaultValue(IFormView view) {
		IDataModel model = view.getModel();
		IFormView parentView = view.getParentView();
		if(null == parentView) {
			parentView = view;
		}
		// isNeedSetDefaultValue may return a config object, a Long id or null; only a config
		// object is applied here.
		Object defaultConfig = isNeedSetDefaultValue(view);
		if(defaultConfig instanceof DynamicObject) {
			DynamicObject defaultConfigObj = (DynamicObject) defaultConfig;
			DefaultHandleContext context = new DefaultHandleContext();
			// The handle gets the parent view only when PdsCommonUtils.isSourceEntityView accepts
			// it; otherwise the component view serves as its own parent.
			if(!PdsCommonUtils.isSourceEntityView(parentView)) {
				parentView = view;
			}
			context.setParentView(parentView);
			context.setCompView(view);
			context.setDefaultConfigObj(defaultConfigObj);
			// The config is stored in "defaultvalueconfig" before the handle runs; resetting the
			// changed flag afterwards keeps the filled defaults from marking the form as modified.
			model.setValue("defaultvalueconfig", defaultConfigObj);
			IDefaultHandle handle = PdsDefaultHandleFacotry.getService(defaultConfigObj);
			handle.handle(context);
			model.setDataChanged(false);
		} else {
			// A recorded Long id or null is stored as is.
			model.setValue("defaultvalueconfig", defaultConfig);
		}
		view.getModel().setDataChanged(false);
		return defaultConfig;
	}
	
	/**
	 * Returns null, not an empty set, for a null config or no rows. Otherwise it collects entry
	 * prefixes, e.g. "entryentity.qty" and "entryentity.price" give {"entryentity"}; the set is
	 * empty when no key has a dot.
	 */
	public static Set<String> getEntryEntitySet(DynamicObject defaultConfigObj) {
		if (null == defaultConfigObj) {
			return null;
		}
		DynamicObjectCollection defalutCols = defaultConfigObj.getDynamicObjectCollection("entryentity");
		if (defalutCols.size() == 0) {
			return null;
		}
		Set<String> entryEntitySet = new HashSet<String>(1);
		for (DynamicObject defaultCol : defalutCols) {
			String fieldKey = defaultCol.getString("fieldid");
			String[] fieldKeys = fieldKey.split("\\.");
			if (fieldKeys.length > 1) {
				entryEntitySet.add(fieldKeys[0]);
			}
		}
		return entryEntitySet;
	}

	/**
	 * All four keys must match, and only "defaultvalue", the applied config id, is selected.
	 */
	public static DynamicObject getHasSetDefaultObj(long billId, long srcTypeId,
													   String pEntitykey, String entityKey) {
		QFilter qfilter = new QFilter("billid", QCP.equals, billId);
		qfilter.and("srctype", QCP.equals, srcTypeId);
		qfilter.and("pentitykey", QCP.equals, pEntitykey);
		qfilter.and("entitykey", QCP.equals, entityKey);
		return QueryServiceHelper.queryOne("pds_setdefaultvaule",
				"defaultvalue", qfilter.toArray());
	}
}
