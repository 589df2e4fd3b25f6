/*
 * Each entry point builds an ExtFilterContext, lets buildExtQFilter fill it with the scheme's
 * conditions and sort field, and then runs one id query on the target entity, keeping each id once
 * and in order. The getFirst variants take the head of that ordered list, or 0. The context is the
 * only shared state: the saved condition, the field-match conditions and each plugin all add to
 * its single QFilter, and the entry points check its empty flag after building and before
 * querying.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.lang3.StringUtils;

/**
 * Picks the records of a scheme entity whose conditions match a bill. The conditions come from
 * the pds_extfilter scheme whose number is the filter number: its saved filter-grid condition,
 * its field-match rows evaluated against the bill, and its plugins run on one shared context.
 */
@SdkPublic
public class SchemeFilterUtils {

	private static Log log = LogFactory.getLog(SchemeFilterUtils.class);

	private static final String EXT_FILTER_ENTITY = "pds_extfilter";

	private static final String FILTER_SUFFIX = "_filter";

	/**
	 * 获取第一个匹配的方案id，无匹配时返回0
	 *
	 * @param billObj 单据，可为空
	 * @param filterNumber 扩展过滤方案编码，方案实体为去掉"_filter"后缀的编码
	 * @param paramMap 附加参数
	 * @return 方案id
	 */
	public static long getFirstSchemeId(DynamicObject billObj, String filterNumber, Map<String, Object> paramMap) {
		// An empty list, including one from a blank or unknown filter number, yields 0.
		return getFirstId(getAllSchemeIds(billObj, filterNumber, paramMap));
	}

	/**
	 * 获取第一个匹配的方案id，业务对象非空时只在该业务对象的方案中匹配
	 *
	 * @param bizObject 业务对象标识，可为空
	 * @param billObj 单据
	 * @param schemeEntity 方案实体
	 * @param filterNumber 扩展过滤方案编码
	 * @param paramMap 附加参数，可为空
	 * @return 方案id，无匹配时返回0
	 */
	public static long getFirstSchemeIdByBizObject(String bizObject, DynamicObject billObj, String schemeEntity,
			String filterNumber, Map<String, Object> paramMap) {
		// Unlike getFirstSchemeId, this variant takes the scheme entity from the caller instead of
		// deriving it from the filter number.
		return getFirstId(getSchemeIds(bizObject, billObj, schemeEntity, filterNumber, paramMap));
	}

	/**
	 * 获取全部匹配的方案id，按扩展过滤方案的排序字段排序
	 *
	 * @param billObj 单据，可为空
	 * @param filterNumber 扩展过滤方案编码
	 * @param paramMap 附加参数
	 * @return 方案id，无匹配时为空集合
	 */
	public static List<Long> getAllSchemeIds(DynamicObject billObj, String filterNumber, Map<String, Object> paramMap) {
		// When getSchemeEntity returns null (null number, or no audited enabled scheme),
		// getSchemeIds returns an empty list without querying.
		return getSchemeIds(null, billObj, getSchemeEntity(filterNumber), filterNumber, paramMap);
	}

	/**
	 * 按场景编码获取允许的主数据id（如供应商、专家）。主数据实体为场景方案的基础资料，插件以传入的上下文执行。
	 * 执行后上下文的排序字段不为空（未设置时为空串）。
	 *
	 * @param context 上下文，含场景编码、项目及参数
	 * @return 主数据id，从不为null
	 */
	public static List<Long> getAllSchemeIds(ExtFilterContext context) {
		List<Long> ids = new ArrayList<>(16);
		String number = context.getNumber();
		// The sort field is reset even on this early return, so it is never left null.
		if (StringUtils.isBlank(number)) {
			setOrderBy(context, null);
			return ids;
		}
		// Field-match rows read their values from the bill, so the project object is used when no
		// bill was given.
		if (null == context.getBillObj()) {
			context.setBillObj(context.getProjectObj());
		}
		// The target entity is the base data type configured on the audited, enabled scheme with
		// this number.
		String mainEntity = getExtFilterBaseData(number);
		QFilter qfilter = buildExtQFilter(context, number);
		if (StringUtils.isBlank(mainEntity) || context.isEmpty()) {
			return ids;
		}
		context.setMainDataType(mainEntity);
		// A null condition becomes an empty filter array, which makes the query return every row
		// of the entity.
		QFilter[] filters = null == qfilter ? new QFilter[0] : qfilter.toArray();
		// Sorting by id when no order is configured gives a stable order, so the first id is then
		// the lowest.
		DynamicObjectCollection rows = QueryServiceHelper.query(mainEntity, "id", filters,
				StringUtils.isBlank(context.getOrderBy()) ? "id" : context.getOrderBy());
		return collectIds(rows);
	}

	/**
	 * 方案实体：编码去掉"_filter"后缀；否则取扩展过滤方案的基础资料
	 */
	private static String getSchemeEntity(String filterNumber) {
		// A null number gives no entity, which callers treat as nothing to query.
		if (null == filterNumber) {
			return null;
		}
		// For example, "abc_filter" gives "abc". Any other number is looked up as a scheme whose
		// base data names the entity.
		if (filterNumber.endsWith(FILTER_SUFFIX)) {
			return filterNumber.substring(0, filterNumber.length() - FILTER_SUFFIX.length());
		}
		return getExtFilterBaseData(filterNumber);
	}

	private static List<Long> getSchemeIds(String bizObject, DynamicObject billObj, String schemeEntity,
			String filterNumber, Map<String, Object> paramMap) {
		List<Long> ids = new ArrayList<>(8);
		// A blank entity (no suffix and no matching scheme) leaves nothing to query.
		if (StringUtils.isBlank(schemeEntity)) {
			return ids;
		}
		ExtFilterContext context = new ExtFilterContext();
		// The same bill is set as both the project and the bill, so field-match rows and plugins
		// can read from either.
		context.setProjectObj(billObj);
		context.setBillObj(billObj);
		context.setNumber(filterNumber);
		context.setBaseDataType(schemeEntity);
		// An empty map is supplied when none is given, so plugins never receive a null parameter
		// map.
		context.setParamMap(null == paramMap ? new HashMap<String, Object>(4) : paramMap);

		// Only enabled schemes count. The audit-status condition is added only when the entity
		// declares a status field, so entities without one can still be queried.
		QFilter qfilter = new QFilter("enable", QCP.equals, "1");
		if (hasProperty(schemeEntity, "status")) {
			qfilter.and("status", QCP.equals, BillStatusEnum.AUDIT.getVal());
		}
		if (StringUtils.isNotBlank(bizObject)) {
			// A blank bizObject leaves the schemes of all business objects in the result.
			qfilter.and("bizobject.number", QCP.equals, bizObject);
		}
		QFilter extQFilter = buildExtQFilter(context, filterNumber);
		// A field-match row whose value is missing on the bill empties the result.
		if (context.isEmpty()) {
			return ids;
		}
		// The extension conditions are ANDed onto the base filter, so they can only narrow the
		// result.
		if (null != extQFilter) {
			qfilter.and(extQFilter);
		}
		String orderBy = StringUtils.isBlank(context.getOrderBy()) ? "id" : context.getOrderBy();
		DynamicObjectCollection rows = QueryServiceHelper.query(schemeEntity, "id", qfilter.toArray(), orderBy);
		return collectIds(rows);
	}

	/**
	 * 组合扩展过滤方案的条件：保存的过滤条件、字段匹配条件、插件条件（以"并且"连接），并设置排序字段
	 */
	private static QFilter buildExtQFilter(ExtFilterContext context, String filterNumber) {
		// Without a filter number no scheme conditions apply, and whatever filter the context
		// already carries is returned unchanged.
		if (StringUtils.isBlank(filterNumber)) {
			setOrderBy(context, null);
			return context.getQfilter();
		}
		// The saved filter-grid result is read as a map with the keys orderby, qfilter,
		// description and billid.
		Map<String, Object> qfilterMap = FilterGridUtils.getQFilter(EXT_FILTER_ENTITY, filterNumber);
		setOrderBy(context, qfilterMap.get("orderby"));
		QFilter saved = (QFilter) qfilterMap.get("qfilter");
		if (null != saved) {
			// A saved condition is ANDed with any filter already on the context rather than
			// replacing it.
			context.setQfilter(null == context.getQfilter() ? saved : context.getQfilter().and(saved));
		}
		Object description = qfilterMap.get("description");
		// A description already on the context is kept; the scheme's text is used only when none
		// is set.
		if (null != description && null == context.getDescription()) {
			context.setDescription(new StringBuilder(description.toString()));
		}

		// billid is the pk of the pds_extfilter row. Field matching needs both that row and a bill
		// to read values from, so if either is missing this step is skipped.
		long extFilterId = PdsCommonUtils.object2Long(qfilterMap.get("billid"));
		DynamicObject valueObj = context.getBillObj();
		if (extFilterId > 0 && null != valueObj) {
			// The full scheme row is loaded because ExtFilterUtils reads the field-match rows from
			// it.
			DynamicObject extFilterObj = BusinessDataServiceHelper.loadSingle(extFilterId, EXT_FILTER_ENTITY);
			if (null != extFilterObj) {
				ExtFilterUtils.getFieldMatchQFilter(context, extFilterObj, valueObj);
			}
		}

		// Registered plugins run in list order on the same context, after the saved and
		// field-match conditions, so each one sees and can extend what came before.
		List<IExtFilterPlugin<ExtFilterContext>> extFilters = ExtFilterFactory.getInstance()
				.getExtFilterInstance(EXT_FILTER_ENTITY, filterNumber);
		if (null != extFilters) {
			for (IExtFilterPlugin<ExtFilterContext> extFilter : extFilters) {
				extFilter.buildQFilter(context);
			}
		}
		log.info("###SchemeFilterUtils number=" + filterNumber + ", qfilter=" + context.getQfilter());
		// The result may be null when neither the scheme nor any plugin set a condition; the
		// callers then add no extra filter.
		return context.getQfilter();
	}

	private static void setOrderBy(ExtFilterContext context, Object orderBy) {
		// A null order becomes an empty string and any other value is trimmed, so callers test it
		// with isBlank.
		context.setOrderBy(null == orderBy ? "" : orderBy.toString().trim());
	}

	private static String getExtFilterBaseData(String number) {
		// Only an audited, enabled scheme counts, so a draft or disabled scheme leads callers to
		// an empty result.
		QFilter qFilter = new QFilter("number", QCP.equals, number)
				.and("status", QCP.equals, BillStatusEnum.AUDIT.getVal())
				.and("enable", QCP.equals, "1");
		DynamicObject row = QueryServiceHelper.queryOne(EXT_FILTER_ENTITY, "basedata.number", qFilter.toArray());
		// Returns the number of the scheme's base data type, which the callers use as an entity
		// name; it is null when no scheme matches.
		return null == row ? null : row.getString("basedata.number");
	}

	private static boolean hasProperty(String entityName, String propertyName) {
		// Reads properties from cached entity metadata. An unknown entity gives false.
		IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		return null != entityType && null != entityType.getProperties()
				&& entityType.getProperties().containsKey(propertyName);
	}

	private static List<Long> collectIds(DynamicObjectCollection rows) {
		List<Long> ids = new ArrayList<>(null == rows ? 0 : rows.size());
		if (null == rows) {
			return ids;
		}
		for (DynamicObject row : rows) {
			long id = row.getLong("id");
			// Zero ids are dropped and a repeated id keeps only its first position, so the query's
			// sort order survives; for example, rows 7, 3, 7, 0 give [7, 3].
			if (id != 0 && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static long getFirstId(List<Long> ids) {
		// collectIds never yields 0, so 0 cannot be confused with a real id.
		return null == ids || ids.isEmpty() ? 0L : ids.get(0);
	}
}
