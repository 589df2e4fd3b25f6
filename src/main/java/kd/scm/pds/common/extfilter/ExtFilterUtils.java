/*
 * Builds ORM query filters for extended-filter schemes and reads the context values that filter
 * plugins need. getExtQFilters joins up to three sources with and: a stored filter from
 * FilterGridUtils, a field-match filter built from a scheme's entryentity_field rows against a
 * value object (project or request bill), and whatever the IExtFilterPlugin instances leave in a
 * shared ExtFilterContext. Field matching passes one map with "qfilter" and "description" keys
 * through buildQFilter and buildEmptyMatchQFilter, so each row adds one condition and one
 * localized description piece. The context getters take an explicit paramMap entry first and fall
 * back to the project or bill object. The remaining helpers build common filter shapes, toggle
 * scheme field visibility and look up field types through a page cache.
 */
package kd.scm.pds.common.extfilter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.constant.FieldTypeConstant;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class ExtFilterUtils {
	private static Log log = LogFactory.getLog(ExtFilterUtils.class);

	/**
	 * 根据方案编码获取方案或筛选字段
	 * 
	 * @param number
	 * @return
	 */
	public static Set<String> getFilterFields(String number) {
		// Only audited, enabled schemes match, and the given number may be either the scheme's own
		// number or its basedata number. The query selects an entry field, so each entry row gives
		// one result row, and duplicate field ids collapse in the set. No rows gives null rather
		// than an empty set.
		QFilter qFilter = new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getVal());
		qFilter.and("enable", QCP.equals, "1");
		qFilter.and(new QFilter("number", QCP.equals, number).or("basedata.number", QCP.equals, number));
		DynamicObjectCollection dyncCollection = QueryServiceHelper.query("pds_extfilter", "entryselect.fieldid", qFilter.toArray());
		if( dyncCollection == null || dyncCollection.size() == 0 ) {
			return null;
		}
		Set<String>set = dyncCollection.stream().map(dyncObj->dyncObj.getString("entryselect.fieldid")).collect(Collectors.toSet());
		return set;
	}
	/**
	 * 方案匹配
	 * 
	 * 如果没有筛选字段:返回为0
	 * 否则返回筛选字段中有值的字段个数
	 * @param view
	 * @param number
	 * @return
	 */
	public static int getMatchFields(IFormView view, String number) {
		// Counts the scheme's filter fields that hold a non-empty value on the view's model.
		// Example: fields {a, b, c} with a = "0", b = BigDecimal 5 and c = an empty collection
		// gives 1, because only b passes every check below.
		int fields = 0;
		Set<String>set = getFilterFields(number);
		if( set == null || set.size() == 0 ) {
			return fields;
		}

		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String fieldKey = iterator.next();
			Object val = view.getModel().getValue(fieldKey);
			if( Objects.isNull(val) ) {
				continue;
			}
			// An empty string counts as no value.
			if( String.valueOf(val).equals("") ) {
				continue;
			}

			// The string test catches integer zero and a BigDecimal whose text is exactly "0".
			if( String.valueOf(val).equals("0") ) {
				continue;
			}

			// A zero BigDecimal with scale, such as 0.00, prints as "0.00" and passes the string
			// test, so compareTo is what skips it.
			if( val instanceof BigDecimal ) {
				if( ((BigDecimal)val).compareTo(BigDecimal.ZERO) == 0 ) {
					continue;
				}
			} else if( val instanceof DynamicObjectCollection ) {
				if( ((DynamicObjectCollection)val).size() == 0 ) {
					continue;
				}
			}
			fields++;
		}
		return fields;
	}

	/**
	 * 通过插件进行动态过滤
	 * @param entityName
	 * @param number
     * @param view
     * @param paramMap
	 * @return
	 */
	public static QFilter getExtFilterByPlugin(String entityName, String number, IFormView view, Map<String, Object> paramMap) {
		// The context shares the caller's paramMap rather than a copy, so the entityname and
		// number keys written below stay in the caller's map and overwrite any entries with those
		// keys.
		ExtFilterContext context = new ExtFilterContext();
		if (null == paramMap) {
			// A fresh map is made only when none was given, so plugins can always read entityname
			// and number.
			paramMap = new HashMap<>(4);
		}
		paramMap.put("entityname", entityName);
		paramMap.put("number", number);
		context.setParamMap(paramMap);
		context.setView(view);
		// 动态对象调用
		List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance().getExtFilterInstance(entityName, number);
		if (null != extFilters && extFilters.size() > 0) {
			for (IExtFilterPlugin extFilter : extFilters) {
				extFilter.buildQFilter(context);//动态对象对上下文进行了塞值
			}
		}
		return context.getQfilter();
	}

	/**
	 * @param entityName
	 * @param number
	 * @param view
	 * @param paramMap
	 * @return
	 */
	public static QFilter getExtQFilters(String entityName, String number, IFormView view,
			Map<String, Object> paramMap) {

		// The order is stored filter, then field matching, then plugin filter. Each later part is
		// joined with and onto what came before.
		QFilter qFilter = null;
		Map<String, Object> qFilterMap = FilterGridUtils.getQFilter(entityName, number);
		if (!Objects.isNull(qFilterMap.get("qfilter"))) {
			qFilter = (QFilter) qFilterMap.get("qfilter");
		}

		// Field matching runs only when the stored-filter map carries a bizobject and a value
		// object can be resolved. Otherwise the stored filter goes on unchanged.
		if (null != qFilterMap.get("bizobject")) {
			DynamicObject valueObj = resolveDynamicValueObj(view, paramMap);
			if (null != valueObj) {
				// The scheme is loaded in full by the billid from the map, because field matching
				// reads its entryentity_field rows.
				DynamicObject extFilterObj = BusinessDataServiceHelper.loadSingle(
						PdsCommonUtils.object2Long(qFilterMap.get("billid")), "pds_extfilter");
				//获取通用过滤条件
				ExtFilterContext fieldCtx = new ExtFilterContext();
				// The context is seeded with the current filter so getFieldMatchQFilter adds its
				// conditions to it instead of replacing it.
				fieldCtx.setQfilter(qFilter);
				getFieldMatchQFilter(fieldCtx, extFilterObj, valueObj);
				qFilter = fieldCtx.getQfilter();
			}
		}

		// Plugins receive the same view and paramMap. After this call a non-null paramMap also
		// holds the entityname and number keys.
		QFilter plugQFilter = getExtFilterByPlugin(entityName, number, view, paramMap);
		if (null != plugQFilter) {//可能会有非常复杂的qfilter
			// With no earlier filter the plugin filter is used as is. Otherwise it is joined with
			// and onto the existing QFilter object.
			if (null == qFilter) {
				qFilter = plugQFilter;
			} else {
				qFilter.and(plugQFilter);
			}
		}
		return qFilter;
	}

	/**
	 * Resolution order: a DynamicObject under "project"; a positive id from "project", or from
	 * "projectid" when that yields 0, loaded as src_project; a DynamicObject under "reqobj"; and
	 * finally the project read from the view. A failed project load is logged and falls through to
	 * the later sources.
	 */
	private static DynamicObject resolveDynamicValueObj(IFormView view, Map<String, Object> paramMap) {
		if (null != paramMap) {
			Object projectVal = paramMap.get("project");
			if (projectVal instanceof DynamicObject) {
				return (DynamicObject) projectVal;
			}

			long projectId = PdsCommonUtils.object2Long(projectVal);
			if (projectId == 0) {
				projectId = PdsCommonUtils.object2Long(paramMap.get("projectid"));
			}
			// Only a positive id triggers a load, so a zero from both keys skips straight to
			// "reqobj".
			if (projectId > 0) {
				try {
					return BusinessDataServiceHelper.loadSingle(projectId, "src_project");
				} catch (Exception e) {
					log.error("###resolveDynamicValueObj load project failed:" + e.getMessage());
				}
			}
			Object invoObj = paramMap.get("reqobj");
			if (invoObj instanceof DynamicObject) {
				return (DynamicObject) invoObj;
			}
		}

		// The view is consulted whenever paramMap is null or none of its keys produced an object.
		// Errors there are logged and give null.
		if (null != view) {
			try {
				// 从页面获取项目信息
				DynamicObject invoObj = PdsCommonUtils.getProjectObj(view);
				if (null == invoObj) {
					return null;
				}
				return invoObj;
			} catch (Exception e) {
				log.error("###resolveDynamicValueObj from view failed:" + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * 根据过滤方案与值的关系构建过滤条件
	 * 
	 * @param filterSchemeObj 过滤方案与值的关系方案
	 * @param valueObj        值方案
	 * @return
	 */
	private static Map<String, Object> getFieldMatchQFilter(DynamicObject filterSchemeObj, DynamicObject valueObj) {
		// Returns null when either object is missing or the scheme has no field rows. Otherwise
		// the map's qfilter can still be null if every row was skipped.
		if( null == filterSchemeObj || null == valueObj ) {
			return null;
		}

		DynamicObjectCollection dycColl = filterSchemeObj.getDynamicObjectCollection("entryentity_field");
		if( dycColl.size() == 0 ) {
			return null;
		}
		// Both keys are pre-set to null so buildQFilter can read them on the first row.
		Map<String, Object> qfilterMap = new HashMap<>(2);

		qfilterMap.put("qfilter", null);
		qfilterMap.put("description", null);

		// Rows are handled in order. Each accepted row adds one condition joined with and, plus
		// one description piece.
		for (DynamicObject fieldSchemeObj : dycColl) {
			buildQFilter(filterSchemeObj, valueObj, fieldSchemeObj, qfilterMap);
		}
		return qfilterMap;

	}

	@SuppressWarnings("unchecked")
	private static void buildQFilter(DynamicObject filterSchemeObj, DynamicObject valueObj, DynamicObject fieldSchemeObj, Map<String, Object> qfilterMap) {

		String newField = fieldSchemeObj.getString("queryfield");
		String newFieldType = fieldSchemeObj.getString("queryfieldtype");
		String newFieldName = fieldSchemeObj.getString("queryfieldname");
		String valueField = fieldSchemeObj.getString("valuefield");
		String valueFieldType = fieldSchemeObj.getString("valuefieldtype");
		String matchType = fieldSchemeObj.getString("matchtype");

		// A row lacking a query field, a value field or a match type is skipped without any error.
		if (StringUtils.isBlank(newField) || StringUtils.isBlank(valueField) || StringUtils.isBlank(matchType)) {
			return;
		}

		// 如果过滤字段是多基础资料的话处理一下
		if (FieldTypeConstant.getMulBasedataType().contains(newFieldType)) {
			newField = newField + "." + "fbasedataid";
		}
		// A single basedata value is compared by its primary key, so the configured match type is
		// replaced by "=".
		if (FieldTypeConstant.getBasedataType().contains(valueFieldType) || valueObj.get(valueField) instanceof DynamicObject) {
			matchType = "=";
		}
		// A multi-valued value needs a set operator. "=", "match" and "exists" become "in", and
		// any other type that is not already in or not in, such as "like", becomes "not in".
		if (FieldTypeConstant.getMulBasedataType().contains(valueFieldType)
				|| valueObj.get(valueField) instanceof DynamicObjectCollection) {
			if (!matchType.equals("in") && !matchType.equals("not in")) {// 在没改之前
				// =映射成in，其它映射成not in
				if (matchType.equals("=") || matchType.equals("match") || matchType.equals("exists")) {
					matchType = "in";
				} else {
					matchType = "not in";
				}
			}
		}

		Map<String, Object> valueMap = getConditionValue(valueObj, valueField, valueFieldType);

		// An empty value with fieldenable set drops the row, so an empty source imposes no
		// restriction. Without fieldenable the row instead requires the target field itself to be
		// empty.
		if (null==valueMap || null==valueMap.get("value")) {
			// 如果值字段为空，需要判断是否有条件为“非空”，不是非空的话需要查询该字段为空的所有数据
			if (fieldSchemeObj.getBoolean("fieldenable")) {
				return;
			}
			// 不是非空的话需要查询该字段为空的所有数据
			buildEmptyMatchQFilter(newField, newFieldType, newFieldName, qfilterMap);
			return;
		}

		// 组装QFilter过程
		QFilter qfilters = qfilterMap.get("qfilter") == null ? null : (QFilter) qfilterMap.get("qfilter");
		Object value = valueMap.get("value");

		// For like, the value is wrapped as a substring pattern, e.g. "abc" becomes "%abc%".
		if (matchType.equals("like"))
			value = "%" + value + "%";
		// The match type string is passed straight through as the operator, so a scheme's match
		// type must be one QFilter accepts.
		QFilter qfilter = new QFilter(newField, matchType, value);
		// 如果字段为空也需要加进去

		if (fieldSchemeObj.getBoolean("fieldenable")) {
			if (FieldTypeConstant.getMulBasedataType().contains(newFieldType)) {
					qfilter.or(newField, "is null",0L);
			} else if (FieldTypeConstant.getBasedataType().contains(newFieldType)) {
					qfilter.or(newField, "=",0L);
			} else if (FieldTypeConstant.getNumberType().contains(newFieldType)) {
				qfilter.or(newField, "=",0L);
			} else if (FieldTypeConstant.getDateType().contains(newFieldType)) {
					qfilter.or(newField, "=",null);
			} else if (FieldTypeConstant.getTextType().contains(newFieldType)) {
					addStringNullFilter(newField, qfilter);
			}
		}

		// 组装QFilter
		if (null != qfilters) {
			qfilters.and(qfilter);
		} else {
			qfilters = qfilter;
		}
		if (null != qfilters) {
			qfilterMap.put("qfilter", qfilters);
		}

		// 组装描述字段
		StringBuilder sb = (StringBuilder) (qfilterMap.get("description") == null ? null
				: qfilterMap.get("description"));

		// Match types without a label, such as "not in", appear in the description as the raw
		// operator.
		String matchName = getMatchTypeName(matchType);
		Object desValue = valueMap.get("description");
		StringBuilder description = new StringBuilder(ResManager.loadKDString(" 并且 ", "ExtFilterUtils_0", "scm-pds-common",
				new Object[0])).append(newFieldName).append(' ').append(matchName).append(' ').append(desValue);
		if (null != sb) {
			sb.append(description);
		} else {
			sb = description;
		}
		if (null != sb) {
			qfilterMap.put("description", sb);
		}
	}

	/**
	 * Each type's empty test mirrors the one buildQFilter adds for fieldenable. A type in none of
	 * the lists adds neither a condition nor a description.
	 */
	private static void buildEmptyMatchQFilter(String newField, String newFieldType, String newFieldName,
			Map<String, Object> qfilterMap) {
		QFilter qfilter = null;
		if (FieldTypeConstant.getMulBasedataType().contains(newFieldType)) {
			qfilter = new QFilter(newField, "is null",0L);
		} else if (FieldTypeConstant.getBasedataType().contains(newFieldType)) {
			qfilter = new QFilter(newField, "=",0L);
		} else if (FieldTypeConstant.getNumberType().contains(newFieldType)) {
			qfilter = new QFilter(newField, "=",0L);
		} else if (FieldTypeConstant.getDateType().contains(newFieldType)) {
			qfilter = new QFilter(newField, "=",null);
		} else if (FieldTypeConstant.getTextType().contains(newFieldType)) {
			// For text, the is-null test is then joined with or to the "", " ", ",", ",," variants
			// that addStringNullFilter treats as empty.
			qfilter = new QFilter(newField, "is null", "");
			addStringNullFilter(newField, qfilter);
		}

		if (qfilter == null) {
			return;
		}

		QFilter qfilters = qfilterMap.get("qfilter") == null ? null : (QFilter) qfilterMap.get("qfilter");

		// 组装QFilter
		if (null != qfilters) {
			qfilters.and(qfilter);
		} else {
			qfilters = qfilter;
		}
		qfilterMap.put("qfilter", qfilters);

		// 组装描述字段
		StringBuilder sb = (StringBuilder) (qfilterMap.get("description") == null ? null
				: qfilterMap.get("description"));

		// The piece reads as conjunction, field name, then a localized "is empty" suffix.
		StringBuilder description = new StringBuilder(ResManager.loadKDString(" 并且 ", "ExtFilterUtils_0", "scm-pds-common",
				new Object[0])).append(newFieldName)
						.append(ResManager.loadKDString(" 为空", "ExtFilterUtils_5", "scm-pds-common", new Object[0]));
		if (null != sb) {
			sb.append(description);
		} else {
			sb = description;
		}
		qfilterMap.put("description", sb);
	}

	/**
	 * buildQFilter rejects a blank match type before calling this, so the switch never sees null,
	 * which would throw.
	 */
	private static String getMatchTypeName(String matchType) {
		String matchName = matchType;
		switch (matchType) {
		case "=":
			matchName = ResManager.loadKDString(" 等于 ", "ExtFilterUtils_1", "scm-pds-common", new Object[0]);
			break;
		case "in":
			matchName = ResManager.loadKDString(" 包括 ", "ExtFilterUtils_2", "scm-pds-common", new Object[0]);
			break;
		case "match":
			matchName = ResManager.loadKDString(" 匹配 ", "ExtFilterUtils_3", "scm-pds-common", new Object[0]);
			break;
		case "ftlike":
		case "like":
			matchName = ResManager.loadKDString(" 相似 ", "ExtFilterUtils_4", "scm-pds-common", new Object[0]);
			break;
		}
		return matchName;
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getConditionValue(DynamicObject valueObj, String valueField, String valueFieldType) {
		// An empty map, with no "value" key, is how every empty case is reported. The caller
		// treats that the same as an empty value.
		Map<String, Object> valueMap = new HashMap<>(2);

		Object value = null;
		try {
			// A field the value object lacks makes get throw, and that is treated as an empty
			// value.
			value = valueObj.get(valueField);
		} catch (Exception e) {
			//valueObj里不存在这个字段，不处理了
			return valueMap;
		}

		// null或是空字符串的话，直接返回
		if (null == value || value.toString().length() == 0) {
			return valueMap;
		}

		// Basedata gives its primary key as the value. The description is set only when the type
		// has a name property.
		if (valueFieldType.equals("BasedataEdit") || value instanceof DynamicObject) {
			DynamicObject valObj = (DynamicObject) value;
			valueMap.put("value", SrmCommonUtil.getPkValue(valObj));
			DynamicProperty pro = valObj.getDynamicObjectType().getProperty("name");
			if (null != pro) {
				valueMap.put("description", valObj.getString("name"));
			}
		} else if (valueFieldType.equals("MulBasedataEdit") || valueObj.get(valueField) instanceof DynamicObjectCollection) {
			// Multi-basedata gives a set of ids. An empty set puts nothing, so the row is treated
			// as empty.
			Set<Long> valueSet = MultiBasedataUtils.getBasedataIdSet(valueObj, valueField);
			if(valueSet.size() > 0) {
				valueMap.put("value", valueSet);
				// The names are read per element through fbasedataid.name and joined by
				// PdsQFilterHelper.buildNames for the description.
				List<String> nameCol = ((DynamicObjectCollection)valueObj.get(valueField)).stream()
						.map(dy->dy.getString("fbasedataid.name")).collect(Collectors.toList());
				String name = PdsQFilterHelper.buildNames(nameCol);
				valueMap.put("description", name);
			}
		} else {
			// Any other type uses the raw value both for the filter and for the description.
			valueMap.put("value", value);
			valueMap.put("description", value);
		}

		return valueMap;
	}

	/**
	 * Merges one scheme's field-match result into the context. The filter is set, or joined with
	 * and onto an existing one. The description replaces an empty or absent one and is otherwise
	 * appended.
	 */
	public static void getFieldMatchQFilter(ExtFilterContext context, DynamicObject filterSchemeObj, DynamicObject valueObj) {
		Map<String, Object> rmap = getFieldMatchQFilter(filterSchemeObj, valueObj);
		if (null == rmap || null == rmap.get("qfilter"))
			return;

		//组装QFilter
		QFilter qFilter = context.getQfilter();
		
		if (null == qFilter) {
			context.setQfilter((QFilter) rmap.get("qfilter"));
		} else {
			context.setQfilter(qFilter.and((QFilter) rmap.get("qfilter")));
		}

		//组装描述
		StringBuilder description = context.getDescription();
		if (null == description || description.length() == 0) {
			// Every path that stores a qfilter also stores a description, so the description here
			// is non-null when qfilter is.
			context.setDescription(new StringBuilder(rmap.get("description").toString()));
		} else if (null != rmap.get("description")) {
			context.setDescription(description.append(new StringBuilder(rmap.get("description").toString())));
		}
	}

	public static void setProperiesVisibleByScheme(long schemdId, String entityName, IFormView view, Boolean visible) {
		// A scheme id not found in the entity does nothing.
		if(! QueryServiceHelper.exists(entityName, schemdId)) {
			return;
		}
		DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemdId, entityName);
		setProperiesVisibleByScheme(schemeObj, view, visible);
	}
	
	
	/**
	 * Collects control keys from the displayfields of enabled entryentity rows, split as a
	 * multi-combo value, and from the valuefield of each entryentity_field row. The set removes
	 * duplicates before each control is shown or hidden.
	 */
	public static void setProperiesVisibleByScheme(DynamicObject schemeObj, IFormView view, Boolean visible) {
		if (schemeObj == null) {
			return;
		}
		Set<String> keys = new HashSet<>(16);
		DynamicObjectCollection entityCols = schemeObj.getDynamicObjectCollection("entryentity");
		if (entityCols.size() > 0) {
			List<DynamicObject> enableList = entityCols.stream().filter(dy->dy.getBoolean("entryenable")).filter(dy->!StringUtils.isEmpty(dy.getString("displayfields"))).collect(Collectors.toList());
			for(DynamicObject dy : enableList) {
				keys.addAll(PdsCommonUtils.getMulComboFieldValue(dy, "displayfields"));
			}
		}
		
		entityCols = schemeObj.getDynamicObjectCollection("entryentity_field");
		if(entityCols.size() > 0 ) {
			List<DynamicObject> valueList = entityCols.stream().filter(dy->!StringUtils.isEmpty(dy.getString("valuefield"))).collect(Collectors.toList());
			for(DynamicObject dy: valueList) {
				String key = dy.getString("valuefield");
				if (null != key && key.length() > 0) {
					keys.add(key);
				}
			}
		}
		
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext()) {
			view.setVisible(visible, new String[] {iterator.next()});
		}
	}
	
	/**
	 * 根据字段名称判断该字段是基础资料还是普通字段
	 */
	public static void setPropertyType(IFormView view, String entityName, Object fieldValue, String fieldName, int currentRowIndex) {
		// An empty field value clears the target cell. When the target is queryfieldtype, the
		// paired queryfieldname is cleared too, so type and name stay consistent.
		if (null == fieldValue || fieldValue.toString().length() == 0) {
			view.getModel().setValue(fieldName, null, currentRowIndex);
			if (fieldName.equals("queryfieldtype")) {
				view.getModel().setValue("queryfieldname", null, currentRowIndex);
			}
			return;
		}

		// Looks up the type by field key. The key "id" is not in the metadata map, so it is given
		// the BasedataEdit type here and a localized label below. Other unknown keys are set to
		// null.
		Map<String, String> typeMap = getProMapFromPageCache(view, entityName, "protype");

		String pro = typeMap.get(fieldValue.toString());
		if (pro == null && "id".equals(fieldValue.toString())) {
			pro = "BasedataEdit";
		}
		view.getModel().setValue(fieldName, pro, currentRowIndex);

		if (fieldName.equals("queryfieldtype")) {
			Map<String, String> nameMap = getProMapFromPageCache(view, entityName, "pro");

			String name = nameMap.get(fieldValue.toString());
			if (name == null && "id".equals(fieldValue.toString())) {
				name = ResManager.loadKDString("单据(ID)", "ExtFilterUtils_6", "scm-pds-common", new Object[0]);
			}
			view.getModel().setValue("queryfieldname", name, currentRowIndex);
		}
	}

	/**
	 * Maps are cached as JSON in the page cache under entityName_type. Only the first call per
	 * page and type builds them from PdsMetadataUtil, and later calls deserialize. A type of "pro"
	 * gives the name map; any other type gives the type map.
	 */
	private static Map<String, String> getProMapFromPageCache(IFormView view, String entityName, String type) {
		Map<String, String> typeMap = new HashMap<>();
		String cacheKey = entityName + '_' + type;
		String typeStr = view.getPageCache().get(cacheKey);
		if (null != typeStr) {
			typeMap = (Map<String, String>) SerializationUtils.fromJsonString(typeStr, typeMap.getClass());
		} else {
			if (type.equals("pro")) {
				typeMap = PdsMetadataUtil.getProMap(entityName, true);
			} else {
				typeMap = PdsMetadataUtil.getProTypeMap(entityName, true);
			}
			view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(typeMap));
		}
		return typeMap;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getParamValueFromContext(ExtFilterContext context, String name) {
		Map<String, Object> paramMap = context.getParamMap();
		if (null == paramMap) {
			return null;
		}

		Object obj = paramMap.get(name);
		if (null == obj) {
			return null;
		}
		return (T) obj;//setParamMap时没有强制类型判断
	}

	public static DynamicObject getProjectObjFromContext(ExtFilterContext context) {
		//优先从上下文获取项目信息
		DynamicObject projectObj = context.getProjectObj();
		if (null == projectObj) {
			projectObj = (DynamicObject)getParamValueFromContext(context, "project");
		}
		return projectObj;
	}
	
	/**
	 * A positive "sourcetype" param wins. Otherwise the id is read from the project object, and a
	 * failed read is logged and keeps the value from the param step.
	 */
	public static long getSourceTypeIdFromContext(ExtFilterContext context) {
		long sourceTypeId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "sourcetype"));
		if (sourceTypeId > 0) {
			return sourceTypeId;
		}

		DynamicObject projectObj = getProjectObjFromContext(context);
		if (null == projectObj) {
			return 0L;
		}

		try {
			// Bills other than the project read through their project reference; the project bill
			// reads its own field.
			if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
				sourceTypeId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("project." + "sourcetype"));
			} else {
				sourceTypeId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("sourcetype"));
			}
		} catch (Exception e) {
			log.error("###getSourceTypeIdFromContext:" + e.getMessage());
		}
		return sourceTypeId;
	}

	public static long getSourceClassIdFromContext(ExtFilterContext context) {
		// Same lookup as the source type, using "sourceclass".
		long sourceClassId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "sourceclass"));
		if (sourceClassId > 0) {
			return sourceClassId;
		}

		DynamicObject projectObj = getProjectObjFromContext(context);
		if (null == projectObj) {
			return 0L;
		}

		try {
			if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
				sourceClassId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("project." + "sourceclass"));
			} else {
				sourceClassId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("sourceclass"));
			}
		} catch (Exception e) {
			log.error("###getSourceClassIdFromContext:" + e.getMessage());
		}
		return sourceClassId;
	}

	/**
	 * An empty string param counts as absent. Returns null when there is no project object or the
	 * read fails.
	 */
	public static String getScoreTypeFromContext(ExtFilterContext context) {
		Object value = getParamValueFromContext(context, "scoretype");
		if (null != value) {
			String result = PdsCommonUtils.object2String(value, "");
			if (result.length() > 0) {
				return result;
			}
		}
		
		DynamicObject projectObj = getProjectObjFromContext(context);
		if( null == projectObj ) {
			return null;
		}
		try {
			if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
				return PdsCommonUtils.object2String(projectObj.get("project." + "scoretype"), null);
			} else {
				return PdsCommonUtils.object2String(projectObj.get("scoretype"), null);
			}
		} catch (Exception e) {
			log.error("###getScoreTypeFromContext:" + e.getMessage());
		}
		return null;
	}

	public static long getSourceFlowIdFromContext(ExtFilterContext context) {
		// Unlike the sibling getters this has no try block. It checks that the property exists
		// before reading, so a missing property gives 0.
		long sourceFlowId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "srctype"));
		if (sourceFlowId > 0) {
			return sourceFlowId;
		}

		DynamicObject projectObj = getProjectObjFromContext(context);
			if(null == projectObj) {
				return 0L;
			}

			if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
				DynamicProperty pro = projectObj.getDynamicObjectType().getProperty("project");
				if (null != pro) {
					sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("project." + "srctype"));
				}
			} else {
				DynamicProperty pro = projectObj.getDynamicObjectType().getProperty("srctype");
				if (null != pro) {
					sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
				}
			}
		return sourceFlowId;
	}

	public static long getReqTypeIdFromContext(ExtFilterContext context) {
		// Falls back to the request bill, meaning the context bill or the "reqobj" param, rather
		// than the project.
		long reqTypeId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "reqtype"));
		if (reqTypeId > 0) {
			return reqTypeId;
		}

		DynamicObject billObj = getReqObjFromContext(context);
		if( null == billObj) {
			return 0L;
		}

		try {
			reqTypeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("reqtype"));
		} catch (Exception e) {
			log.error("###getPro exception:" + e.getMessage());
		}
		return reqTypeId;
	}

	public static long getPlanTypeIdFromContext(ExtFilterContext context) {
		// Same pattern as the request type, using "plantype".
		long planTypeId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "plantype"));
		if (planTypeId > 0) {
			return planTypeId;
		}

		DynamicObject reqObj = getReqObjFromContext(context);
		if( null == reqObj ) {
			return 0L;
		}

		try {
			planTypeId = SrmCommonUtil.getPkValue(reqObj.getDynamicObject("plantype"));
		} catch (Exception e) {
			log.error("###getPro exception:" + e.getMessage());
		}
		return planTypeId;
	}

	public static long getReqOrgIdFromContext(ExtFilterContext context) {
		// Same pattern, using the "org" param and the bill's org.
		long reqOrgId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "org"));
		if (reqOrgId > 0) {
			return reqOrgId;
		}

		DynamicObject reqObj = getReqObjFromContext(context);
		if( null == reqObj ) {
			return 0L;
		}
		
		try {
			reqOrgId = SrmCommonUtil.getPkValue(reqObj.getDynamicObject("org"));
		} catch (Exception e) {
			log.error("###getPro exception:" + e.getMessage());
		}
		return reqOrgId;
	}

	public static DynamicObject getReqObjFromContext(ExtFilterContext context) {
		// The context's bill object takes priority over the "reqobj" param.
		DynamicObject reqObj = context.getBillObj();
		if (null == reqObj) {
			reqObj = (DynamicObject)getParamValueFromContext(context, "reqobj");
		}
		return reqObj;
	}

	/**
	 * 返回应用名
	 * @param context
	 * @return
	 */
	public static String getAppId(ExtFilterContext context) {
		if( null == context.getBillObj() ) {
			return "";
		}
		// The app id is the first three characters of the entity name, e.g. "src_bidchange" gives
		// "src".
		return context.getBillObj().getDataEntityType().getName().substring(0,3);
	}

	public static long getChangeTypeId(DynamicObject reqObj) {
		if(reqObj == null) {
			return 0L;
		}
		// Only the two bid-change entities carry a template. Every other entity gives 0.
		if (reqObj.getDataEntityType().getName().equals("src_bidchange")
				|| reqObj.getDataEntityType().getName().equals("tnd_bidchange")) {
			DynamicObject obj = null;
			try {
				obj = reqObj.getDynamicObject("template");
			} catch (Exception e) {
				log.error("###getPro exception:" + e.getMessage());
			}
			return null == obj ? 0L : SrmCommonUtil.getPkValue(obj);
		}
		return 0L;
	}

	public static long getSourceFlowOrSourceTypeId(DynamicObject reqObj, String key) {
		if(reqObj == null) {
			return 0L;
		}
		// A project bill is read directly. Other bills go through their project reference, and a
		// null project makes the read below throw, which is caught.
		DynamicObject projectObj = reqObj;
		if (PdsCommonUtils.isNotProjectBill(reqObj.getDataEntityType().getName())) {
			projectObj = reqObj.getDynamicObject("project");
		}

		DynamicObject obj = null;
		try {
			obj = projectObj.getDynamicObject(key);
		} catch (Exception e) {
		}
		// When the project gives nothing, the same key is tried on the bill's projectf7 reference.
		if (null == obj) {//再从项目F7中获取
			try {
				projectObj = reqObj.getDynamicObject("projectf7");
				if(null != projectObj) {
					obj = projectObj.getDynamicObject(key);
				}
			} catch (Exception e) {
				log.error("###getPro exception:" + e.getMessage());
			}
		}
		return SrmCommonUtil.getPkValue(obj);
	}

	public static QFilter getStringFilter(String filed, String value) {
		// Matches the value, or any text treated as empty by addStringNullFilter.
		QFilter qfilter = new QFilter(filed, QCP.equals, value);
		addStringNullFilter(filed, qfilter);
		return qfilter;
	}
	
	public static QFilter getStringFilter(String filed, Set<String> value) {
		QFilter qfilter = new QFilter(filed, QCP.in, value);
		addStringNullFilter(filed, qfilter);
		return qfilter;
	}
	
	/**
	 * A text field counts as empty when it is "", a single space, null, "," or ",,".
	 */
	public static void addStringNullFilter(String filed, QFilter qfilter) {
		// The empty variants are joined with or onto the given filter in place, so it becomes the
		// original condition or any empty form.
		qfilter.or(filed, QCP.equals, "");
		qfilter.or(filed, QCP.equals, " ");
		qfilter.or(filed, QCP.is_null, "");
		qfilter.or(filed, QCP.equals, ",");
		qfilter.or(filed, QCP.equals, ",,");
	}
	/**
	 * Matches a single value, or that value inside comma-separated text. Example, value A: "A"
	 * matches exactly, "X,A" matches %,A%, and "A,B" matches %A,%.
	 */
	public static QFilter getStringLikeFilter(String filed, String value) {
		QFilter qfilter = new QFilter(filed, QCP.equals, value);
		qfilter.or(filed, QCP.like, "%," + value + '%');
		qfilter.or(filed, QCP.like, '%' + value + ',' + '%');//多选时按照逗号进行分割，否则匹配不出来
		return qfilter;
	}

	public static QFilter getBaseDataFilter(String filed, long value) {
		// For a single basedata field, an id of 0 stands for empty, so empty rows also pass.
		QFilter qfilter = new QFilter(filed, QCP.equals, value);
		qfilter.or(filed, QCP.equals, 0);//如果是单基础资料类型，则为空的数据是0
		return qfilter;
	}

	public static QFilter getBaseDataFilter(String filed, Set<Long> value) {
		QFilter qfilter = new QFilter(filed, QCP.in, value);
		qfilter.or(filed, QCP.equals, 0);//如果是单基础资料类型，则为空的数据是0
		return qfilter;
	}

	public static QFilter getMultiBaseDataFilter(String filed, long value) {
		// Accepts rows whose multi-basedata field contains the value, plus rows with no entries at
		// all, where fbasedataid is null.
		QFilter qfilter = new QFilter(filed + '.' + "fbasedataid", QCP.equals, value);
		QFilter qfilter2 = new QFilter(filed + '.' + "fbasedataid", "is not null", 0L);
		QFilter qfilter3 = new QFilter(filed + '.' + "fbasedataid", QCP.is_null, 0L);
		return qfilter.and(qfilter2).or(qfilter3);			
	}
	
	public static QFilter getMultiBaseDataFilter(String filed, Set<Long> value) {
		QFilter qfilter = new QFilter(filed + '.' + "fbasedataid", QCP.in, value);
		QFilter qfilter2 = new QFilter(filed + '.' + "fbasedataid", "is not null", 0L);
		QFilter qfilter3 = new QFilter(filed + '.' + "fbasedataid", QCP.is_null, 0L);
		return qfilter.and(qfilter2).or(qfilter3);
	}
	
	public static QFilter getMultiBaseDataFilterAllMatch(String filed, long value) {
		// Unlike getMultiBaseDataFilter, there is no empty fallback, so only rows that actually
		// contain the value match.
		QFilter qfilter = new QFilter(filed + '.' + "fbasedataid", QCP.equals, value);
		QFilter qfilter2 = new QFilter(filed + '.' + "fbasedataid", "is not null", 0L);
		return qfilter.and(qfilter2);			
	}
	
	public static QFilter getMultiBaseDataFilterAllMatch(String filed, Set<Long> value) {
		QFilter qfilter = new QFilter(filed + '.' + "fbasedataid", QCP.in, value);
		QFilter qfilter2 = new QFilter(filed + '.' + "fbasedataid", "is not null", 0L);
		return qfilter.and(qfilter2);
	}
	
	public static long getBizNodeId(String number) {
		if( null == number ) {
			return 0L;
		}
		// Returns the id of the first pds_biznode whose business object number matches, or 0.
		QFilter nodeFilter = new QFilter("bizobject.number", QCP.equals, number);
		DynamicObject bizNode = QueryServiceHelper.queryOne("pds_biznode", "id", nodeFilter.toArray());
		if( null == bizNode ) {
			return 0L;
		}
		return bizNode.getLong("id");
	}
	
	/**
	 * 组装开始与结束日期区间
	 * @param reqObj
	 * @param fromField：开始日期字段
	 * @param toField：结束日期字段
	 * @param filteField：筛选那一列，即Qfilter first参数
	 * @return
	 */
	public static QFilter getDateScopeFilter(DynamicObject reqObj, String fromField, String toField, String filteField) {
		// The from date is moved to the start of its day and the to date to the end of its day.
		// Both bounds are inclusive.
		Date fromDate = reqObj.getDate(fromField);
		if( null != fromDate ) {
			fromDate = DateUtil.formatStartDate(fromDate);
		}
		
		Date toDate = reqObj.getDate(toField);
		if( null != toDate ) {
			toDate = DateUtil.formatEndDate(toDate);
		}
		
		if( null != fromDate && null != toDate ) {
			return new QFilter(filteField, QCP.large_equals, fromDate).and(filteField, QCP.less_equals, toDate);
		}
		
		if( null != fromDate ) {
			return new QFilter(filteField, QCP.large_equals, fromDate);
		}
		
		if( null != toDate ) {
			return new QFilter(filteField, QCP.less_equals, toDate);
		}
		
		// With neither date set no filter is built, so callers must handle null.
		return null;
	}
	/**
	 * 判断是否匹配来源方式及源头单据，用于判断是否启用插件
	 * @param context
	 * @param appId 插件名称
	 * @param number 插件编码
	 * @return
	 */
	public static boolean isMatchSourceTypeAndSourceFlow(Object context, String appId, String number) {
		// Returns true, leaving the plugin on, when either the source type or the source flow is
		// unknown. Otherwise an enabled matching pds_extplugin row must list both ids, or leave
		// those fields empty. If any such row lists either id in sourcetype2 or srctype2, the
		// result is false.
		ExtFilterContext extFilterContext = PdsCommonUtils.convertExtFilterContext(context);
		long sourceTypeId = getSourceTypeIdFromContext(extFilterContext);		  //采购方式
		long sourceFlowId = getSourceFlowIdFromContext(extFilterContext);		  //来源流程
		if (sourceTypeId == 0 || sourceFlowId == 0) {
			return true;//不进行处理
		}
		
		QFilter pluginFilter = getPluginFilter(appId, number);

		//来源方式、来源流程须匹配或为空
		QFilter qFilter = getMultiBaseDataFilter("sourcetype", sourceTypeId);
		pluginFilter.and(qFilter);
		
		qFilter = getMultiBaseDataFilter("srctype", sourceFlowId);
		pluginFilter.and(qFilter);
		if(! QueryServiceHelper.exists("pds_extplugin", pluginFilter.toArray())) {
			return false;
		}
		
		//全字段的都不能命中
		pluginFilter = getPluginFilter(appId, number);
		qFilter = getMultiBaseDataFilterAllMatch("sourcetype2", sourceTypeId);
		QFilter qFilter2 = getMultiBaseDataFilterAllMatch("srctype2", sourceFlowId);
		pluginFilter.and(qFilter.or(qFilter2));
		return (! QueryServiceHelper.exists("pds_extplugin", pluginFilter.toArray()));
	}
	
	public static QFilter getPluginFilter(String appId, String number) {
		// A null appId or number leaves that condition out, so more plugins match.
		QFilter filter = new QFilter("enable", QCP.equals, "1");
		if(null != number ) {
			filter.and("number", QCP.equals, number);
		}
		if(null != appId) {
			filter.and("pluginname", QCP.equals, appId);
		}
		return filter;
	}
	
	/**
	 * 从业务对象获取基础资料
	 * 如果是项目表单，直接从业务对象获取
	 * 否则从关联项目获取，取不到时再从项目F7中获取
	 * @param billObj
	 * @param name
	 * @return
	 */
	public static DynamicObject getBaseObjFromBillObj(DynamicObject billObj, final String name) {
		// Returns null for a null or invalid bill type. Bills other than the project go through
		// their project reference. The property must be a BasedataProp. When the project gives
		// nothing, the bill's projectf7 is tried.
		if (billObj == null) {
			return null;
		}
		
		if (! PdsCommonUtils.isValidBillType(billObj.getDataEntityType().getName())) {
			return null;
		}

		DynamicObject projectObj = billObj;
		if (PdsCommonUtils.isNotProjectBill(billObj.getDataEntityType().getName())) {
			DynamicProperty pro = billObj.getDynamicObjectType().getProperty("project");
			if (null == pro) {
				return null;
			}
			
			projectObj = billObj.getDynamicObject("project");
			if (null == projectObj) {
				return null;
			}
		}
		
		DynamicObject retObj = null;
		DynamicProperty pro = projectObj.getDynamicObjectType().getProperty(name);
		if (null != pro && (pro instanceof BasedataProp)) {
			retObj = projectObj.getDynamicObject(name);
		}
		
		if (null != retObj) {
			return retObj;
		}
		
		pro = billObj.getDynamicObjectType().getProperty("projectf7");
		if (null == pro) {
			return null;
		}
		
		DynamicObject projectF7Obj = billObj.getDynamicObject("projectf7");
		if (null == projectF7Obj) {
			return null;
		}
		
		pro = projectF7Obj.getDynamicObjectType().getProperty(name);
		if (null != pro && (pro instanceof BasedataProp)) {
			retObj = projectF7Obj.getDynamicObject(name);
		}
		
		return retObj;
	}
	
	/**
	 * 获取采购组织ID
	 * @param context
	 * @return
	 */
	public static long getPurOrgIdFromContext(ExtFilterContext context) {
		// A positive "purorg" param wins. Otherwise the org is read from the project object
		// through getBaseObjFromBillObj, and no org gives 0.
		long purOrgId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "purorg"));	//优先从参数中获取采购组织
		if (purOrgId > 0) {
			return purOrgId;
		}
		
		DynamicObject projectObj = getProjectObjFromContext(context);
		if (null == projectObj) {
			return 0L;
		}
		DynamicObject purOrgObj = getBaseObjFromBillObj(projectObj, "org");
		if (null == purOrgObj) {
			return 0L;
		}
		return SrmCommonUtil.getPkValue(purOrgObj);
	}
	
	/**
	 * 判断基础资料ID是否包含在多基础资料字段中
	 * @param baseDataId
	 * @param baseObj
	 * @param fieldName
	 * @return false：表示不需要过滤；true表示需要过滤
	 */
	public static boolean isNeedExclude(long baseDataId, DynamicObject baseObj, String fieldName) {
		// True only when the id is positive and appears among the multi-basedata ids of the given
		// field.
		if( baseDataId >0 ) {
			Set<Long> idSet = MultiBasedataUtils.getBasedataIdSet(baseObj, fieldName);
			if( null != idSet && idSet.size() > 0 ) {
				if( idSet.contains(baseDataId) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getSourceTypeField(DynamicObject baseObj) {
		// src_apply and src_demand keep their source type in sourcetype2. Every other entity, and
		// a null object, uses sourcetype.
		String field = "sourcetype";
		if( null != baseObj ) {
			String name = baseObj.getDataEntityType().getName();
			if( !"src_apply".equals(name) && !"src_demand".equals(name) ) {
				return field;
			}
			
			field = "sourcetype2";
		}
		
		return field;
	}
	
	public static String getSourceFlowField(DynamicObject baseObj) {
		// Same rule as getSourceTypeField for the source flow field.
		String field = "srctype";
		if( null != baseObj ) {
			String name = baseObj.getDataEntityType().getName();
			if( !"src_apply".equals(name) && !"src_demand".equals(name) ) {
				return field;
			}
			
			field = "srctype2";
		}
		
		return field;
	}
	
	public static DynamicObject getProjectObjFromBillObj(DynamicObject billObj) {
		// Probes project, then projectf7, then projectid, using the first non-null one. Otherwise
		// it returns the bill itself, so null comes back only for null input.
		if (billObj == null) {
			return null;
		}

		DynamicProperty pro = billObj.getDynamicObjectType().getProperty("project");
		if (null != pro ) {
			DynamicObject projectObj = billObj.getDynamicObject("project");
			if (projectObj != null ) {
				return projectObj;
			}
		}

		pro = billObj.getDynamicObjectType().getProperty("projectf7");
		if (null != pro ) {
			DynamicObject projectObj = billObj.getDynamicObject("projectf7");
			if (projectObj != null) {
				return projectObj;
			}
		}
		
		pro = billObj.getDynamicObjectType().getProperty("projectid");
		if (null != pro ) {
			DynamicObject projectObj = billObj.getDynamicObject("projectid");
			if (projectObj != null) {
				return projectObj;
			}
		}
		
		return billObj;
	}

	public static long getBaseIdFromBillObj(DynamicObject billObj, final String name) {
		// Returns the primary key of getBaseObjFromBillObj's result, with the same project and
		// projectf7 fallbacks.
		return SrmCommonUtil.getPkValue(getBaseObjFromBillObj(billObj, name));
	}
}
