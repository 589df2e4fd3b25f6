/*
 * Builds the expert search condition for a form from the expert schemes that apply to it, and
 * attaches scheme-based filters to expert F7 lists. getExpertQFilter finds matching schemes
 * through a scheme filter and scheme rows cached on the ExpertContext, then groups them by base
 * data type. For each group it loads the full scheme, shows its query fields, and runs the grid
 * filter, field matching, extension filters and the expert-link step in that order. Each condition
 * a group yields is ANDed into the context's ultimate filter, so the context carries the combined
 * result back to the caller. isAutoQueryAndShow reuses the same caches, and the F7 helpers build a
 * fresh context from a bill and a scene number.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.expertfilter.schemefilter.ExpertSchemeUtils;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.expertfilter.selecttool.PdsExpertSelectUtils;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 专家选择引擎方法工具：即外部调用PDS专家选择引擎的方法
 * @see ExpertContext
 */
@SdkPublic
public class ExpertFilterUtils {
	/**
	 * 专家检索的总入口.
	 * @param view 单据界面
	 * @param context 上下文信息
	 */
	public static void getExpertQFilter(IFormView view,ExpertContext context) {
		// The view must be on the context first, because getCachedSchemeFilter and every later
		// step read it from there.
		context.setView(view);
		QFilter schemeQfilter = getCachedSchemeFilter(context);
		// A null scheme filter means no scheme applies, so the context keeps its state and the
		// scheme field is not set.
		if (null == schemeQfilter) {
			return;
		}

		DynamicObjectCollection rows = queryExpertSchemeRows(context, schemeQfilter);
	
		if (null == rows || rows.size() == 0) {
			return;
		}
		// The query orders by basedata.number, then matchfield descending, then number, so the
		// first row of each group has the highest matchfield. Example: rows (A, matchfield 2), (A,
		// 1) and (B, 0) give two groups whose first rows are A/2 and B/0.
		Map<String, List<DynamicObject>> basedataMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("basedata.number")));
		
		// The empty flag is cleared before the loop, and buildExpertQFilter sets it again when a
		// base data query returns nothing.
		context.setEmpty(false);
		getFilterParameter(context);
		
		// There is one slot per base data type, and the ids follow the map's iteration order,
		// which groupingBy does not tie to the query order.
		Object[] basedataIds = new Object[basedataMap.size()];
		int index = 0;
		for (Map.Entry<String, List<DynamicObject>> entry : basedataMap.entrySet()) {
			basedataIds[index++] = entry.getValue().get(0).getLong("id");
			
			DynamicObject fullSchemeObj = loadFullScheme(entry.getValue().get(0));
			
			// Base data and main data types must be on the context before getExpertQFilterByScheme
			// runs, because buildExpertQFilter reads them.
			setQueryConditionVisible(context, entry.getValue().get(0),fullSchemeObj);
			
			getExpertQFilterByScheme(context, fullSchemeObj);
			
			if (context.isEmpty()) {
				continue;
			}
		}
		// The scheme field receives the first-row id of every group, whether or not that group
		// produced a condition.
		view.getModel().setValue("scheme", basedataIds);
	}

	/**
	 * 从缓存中获取专家方案的获取过滤条件，如果没有缓存就创建一个新的缓存
	 * @param context
	 * @return
	 */
	private static QFilter getCachedSchemeFilter(ExpertContext context) {
		// Reuse is decided by the context's cached flag rather than by the cached value. Otherwise
		// the filter is built from the view and stored on the context.
		if (context.isSchemeFilterCached()) {
			return context.getSchemeFilterCache();
		} else {
			QFilter schemeFilter = ExpertSchemeUtils.getSchemeFilter(context.getView());
			context.setSchemeFilterCache(schemeFilter);
			return schemeFilter;
		}
	}
	/**
	 * 加载轻量级的专家方案分录，并获取全部属性的方案单头信息
	 * @param lightSchemeRow 轻量级专家方案对象
	 * @return 专家方案
	 */
	private static DynamicObject loadFullScheme(DynamicObject lightSchemeRow) {
		long schemeId = lightSchemeRow.getLong("id");
		// The header is loaded by the row id with all its properties, because the light query row
		// carries only the selected fields.
		return BusinessDataServiceHelper.loadSingle(schemeId, "src_expertscheme");
	}

	/**
	 * 查询专家方案分录，并返回轻量级的，只取专家方案的属性
	 * @param context
	 * @param schemeQfilter
	 * @return
	 */
	private static DynamicObjectCollection queryExpertSchemeRows(ExpertContext context, QFilter schemeQfilter) {
		DynamicObjectCollection cached = context.getSchemeRowsCache();
		// Any non-null cached collection is returned, including an empty one, so later calls on
		// the same context skip the query.
		if (null != cached) {
			return cached;
		}
		// Ordering by basedata.number first keeps each base data type together, and matchfield
		// desc puts the preferred scheme first within it; getExpertQFilter takes that first row.
		final String orderBy = "basedata.number,matchfield desc,number";
		final String selectFields = "id,number,matchfield,basedata.number,basedata.name,fieldid,maindata.number";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_expertscheme",
				selectFields, schemeQfilter.toArray(), orderBy);
		context.setSchemeRowsCache(rows);
		return rows;
	}
	
	/**
	 * 针对某一个专家方案，获取其对应的专家检索条件
	 * @param context 上下文
	 * @param schemeObj 专家方案
	 */
	private static void getExpertQFilterByScheme(ExpertContext context, DynamicObject schemeObj) {
		long schemeId = schemeObj.getLong("id");
		// The scheme's saved filter grid supplies the starting condition and description, and the
		// steps below refine them on the context before the condition is linked to experts.
		Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("src_expertscheme", schemeId);
		context.setQfilter((QFilter)qfilterMap.get("qfilter"));
		context.setDescription(new StringBuilder(PdsCommonUtils.object2String(qfilterMap.get("description"), "")));
		
		// Field matching runs against the current bill's data entity. After it, every extension
		// plugin registered for this scheme id acts on the same context.
		ExtFilterUtils.getFieldMatchQFilter(context, schemeObj, context.getView().getModel().getDataEntity());
		
		List <IExpertFilter> extFilters = ExtFilterFactory.getInstance().getExtFilterInstance("src_expertscheme",schemeId);
		if (null != extFilters && extFilters.size() > 0 ) {
			for (IExpertFilter extFilter : extFilters) {
				extFilter.buildQFilter(context);
			}
		}
		// Linking to experts comes after the extension filters so that it uses the qfilter they
		// leave on the context. The description is built last, from the finished context.
		buildExpertQFilter(context, schemeObj);
		PdsQFilterHelper.buildQFilterDescription(context);

	}

	/**
	 * 构造过滤条件，包括用户检索和固定字段检索条件，用户检索从其他基础资料中检索后返回专家进行关联，固定字段检索包括专家以及任务的其他条件
	 * @param context 上下文
	 * @param schemeObj 专家方案
	 */
	private static void buildExpertQFilter(ExpertContext context, DynamicObject schemeObj) {
		QFilter qfilter = context.getQfilter();
		// A scheme that yields no condition leaves the ultimate filter unchanged.
		if (qfilter == null) {
			return;
		}
		// The serialized condition is kept in the page cache under the base data type as its key.
		context.getView().getPageCache().put(context.getBaseDataType(), qfilter.toSerializedString());
		
		String fieldName = schemeObj.getString("fieldid");
		if (StringUtils.isBlank(fieldName)) {
			// A blank link field defaults to user, so the lookup selects user.id from the base
			// data.
			fieldName = "user";
		}
		String fieldId = new StringBuilder().append(fieldName).append(".").append("id").toString();
		//专家数据与主档关联的专家直接通过qfilter过滤
		if ("src_expert".equals(context.getBaseDataType()) || context.getBaseDataType().equals(context.getMainDataType())) {
			linkExpertQFilter(context, qfilter);
			return;
		}
		
		// Otherwise the condition is run against the external base data to collect the values of
		// its link field.
		DynamicObjectCollection rows = QueryServiceHelper.query(context.getBaseDataType(), 
				fieldId, qfilter.toArray());
		
		if (rows == null || rows.size() == 0) {
			//检索结果为空，标记为空结果
			context.setEmpty(true);
			return;
		}
		
		// A set removes repeated link values. Example: base rows with user.id 7, 7 and 9 give the
		// expert condition user in (7, 9).
		Set<Long> userIds = rows.stream().map(e ->{
			return e.getLong(fieldId);
		}).collect(Collectors.toSet());
		QFilter expertQfilter = new QFilter(fieldName, "in", userIds);
		//外部基础资料的检索结果不是以专家的id为主键，需要转换为按关联字段(比如用户)过滤专家的条件
		linkExpertQFilter(context, expertQfilter);
	}

	/**
	 * 把新获取的专家选择条件与之前的条件进行链接，使其成为一个多维度条件
	 * @param context
	 * @param linkQFilter 待连接的QFilter
	 */
	private static void linkExpertQFilter(ExpertContext context, QFilter linkQFilter) {
		if(null == linkQFilter) { return;} 
		// The first condition becomes the ultimate filter, and each later one is combined with
		// AND, so an expert must satisfy every scheme's condition.
		if(context.getUltimateQFilter() == null) {
			context.setUltimateQFilter(linkQFilter);
		} else {
			context.setUltimateQFilter(context.getUltimateQFilter().and(linkQFilter));
		}
	}
	
	/**
	 * 根据专家方案轻量级行的数据，设置全局界面的专家检索条件的信息，包括外部基础数据类型、外部基础数据名称。
	 * @param context
	 * @param schemeObj 当前专家方案
	 * @param fullSchemeObj 设置专家检索条件的显示
	 */
	private static void setQueryConditionVisible(ExpertContext context, DynamicObject schemeObj,DynamicObject fullSchemeObj) { 
		
		String baseDataType = schemeObj.getString("basedata.number");
		context.setBaseDataType(baseDataType);
		
		// A scheme without main data is given src_expert as its main data type.
		String mainDataType = PdsCommonUtils.object2String(schemeObj.get("maindata.number"),
				"src_expert");
		context.setMainDataType(mainDataType);
		
		String baseDataName = schemeObj.getString("basedata.name");
		context.setBaseDataName(baseDataName);
		
		// Both the query area for the base data type and the scheme's own properties are made
		// visible on the view.
		PdsExpertSelectUtils.setQueryConditionVisible(context.getView(), baseDataType, Boolean.TRUE);
		
		ExtFilterUtils.setProperiesVisibleByScheme(fullSchemeObj, context.getView(),Boolean.TRUE);
	}
	
	/**
	 * 获取专家过滤条件中的参数：根据当前界面获取项目信息
	 * @param context
	 */
	public static void getFilterParameter(ExpertContext context) {
		// Stores on the context the project that PdsCommonUtils finds from the view, so the view
		// must already be set.
		context.setProjectObj(PdsCommonUtils.getProjectObj(context.getView()));
	}

	/**
	 * 是否启动自动检索.
	 * @param context 上下文
	 * @return 自动检索
	 */
	public static boolean isAutoQueryAndShow(ExpertContext context) {

	    // Unlike getExpertQFilter, this method does not set the view. The caller must set it on
	    // the context unless the scheme filter is already cached.
	    QFilter schemeQfilter = getCachedSchemeFilter(context);
	    if (null == schemeQfilter) {
	      return false;
	    }

	    DynamicObjectCollection rows = queryExpertSchemeRows(context,schemeQfilter);
	    if (null == rows || rows.size() == 0) {
	      return false;
	    }

	    //如果专家方案中有一个设置了自动检索，则返回自动检索。
	    for (DynamicObject row : rows) {
	      // The first row whose isautoquery extension parameter, read for the context's project,
	      // is true ends the loop with true. If no row has it set, the result is false.
	      boolean isAutoQueryAndShow = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("src_expertscheme",row.getLong("id"), 
	    		  "isautoquery", false,context.getProjectId()));
			if (isAutoQueryAndShow) {
				return true;
			}
		}
	    return false;
	}

	/**
	 * 邀请专家的默认类型.
	 */
	public static String inviteExpertType() {
		// Reads the experttype application parameter. Value 4 maps to the user entity and 5 to the
		// expert entity; any other value, or an absent one, gives null.
		Object invitetype = ParamUtil.getParamObj("0DUM2+6E41IA", "experttype");
		// 参数为空时返回null
		if (invitetype == null || "".equals(invitetype)) {
			return null;
		}
		else if ("4".equals(invitetype)) {//常用人员
			return "bos_user";
		} else if ("5".equals(invitetype)) {//专家
			return "src_expert";
		}
		return null;
	}

	/**
	 * 将过滤条件赋值给专家F7控件.
	 * 
	 * @param evt       BeforeF7SelectEvent
	 * @param billObj   单据，既可以为项目单、也可以为专家抽取任务单
	 * @param number    场景编码
	 * @param paramMap  其他参数
	 */
	public static void setExpertF7Filter(BeforeF7SelectEvent evt, DynamicObject billObj, String number, Map<String, Object> paramMap) {
		// The event's show parameter must be a ListShowParameter, as the cast assumes.
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

		ExpertContext context = new ExpertContext();
		context.setProjectObj(billObj);
		if (null != paramMap) {
			context.setParamMap(paramMap);
		}
		context.setNumber(number);

		// Scheme ids are collected from the scene number, the bill and the parameters, on a
		// context that has no view set.
		List<Long> schemeIds = SchemeFilterUtils.getAllSchemeIds(context);
		// With no ids the list is left unfiltered, unless the caller passed ismustinput. In that
		// case the id filter is applied even to an empty list.
		if (schemeIds.size() == 0 && (null == paramMap || null == paramMap.get("ismustinput"))) {
			return;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		QFilter qfilter = new QFilter("id", "in", schemeIds);
		showParameter.getListFilterParameter().setFilter(qfilter);

		//默认按创建时间倒序、编码排序
		String orderBy = (context.getOrderBy().length() > 0) ? context.getOrderBy() : "createtime desc,number";
		showParameter.getListFilterParameter().setOrderBy(orderBy);
	}

	/**
	 * 根据参数获取所有的专家id. 用于提供给其他插件页面使用
	 * @param projectObj 项目单，不可以为空
	 * @param number 场景编码，不可以为空
	 * @param paramMap 附加参数值，可为空
	 * @return 专家id
	 */
	public static List<Long> getAllExpertIds(DynamicObject projectObj, String number, Map<String, Object> paramMap) {
		ExpertContext context = new ExpertContext();
		context.setProjectObj(projectObj);
		if (null != paramMap) {
			context.setParamMap(paramMap);
		}
		context.setNumber(number);

		// Builds the same context as the F7 filter and returns the ids from
		// SchemeFilterUtils.getAllSchemeIds directly.
		return SchemeFilterUtils.getAllSchemeIds(context);
	}
	
	/**
	 * 从上下文参数中获取日期，没有则返回默认值
	 * @param context
	 * @param fieldName
	 * @param defaultValue
	 * @return
	 */
	public static Date getDateFromContext(ExpertContext context,String fieldName,Date defaultValue) {	
		Object dateObj = context.getParamMap().get(fieldName);
		if(null != dateObj) {
			// A value that is present must be a Date, or the cast throws ClassCastException.
			return (Date)dateObj;
		} else {
			return defaultValue;
		}
	}
	/**
	 * 设置专家的过滤条件
	 * @param view
	 * @param evt
	 */
	public static void setExpertF7Filter(IFormView view, BeforeF7SelectEvent evt) {
		//项目管理及参考界面不需要专家过滤
		IFormView parentView = view.getParentView();
		// The parent view is checked too, so a form opened from one of these entities is also
		// skipped.
		Set<String> entityIdSet = new HashSet<>(4);
		entityIdSet.add("src_project_man");
		entityIdSet.add("src_project_reference");
		if(entityIdSet.contains(view.getEntityId())   
				|| (null != parentView  && entityIdSet.contains(parentView.getEntityId())) ) {
			return;
		}
		String expertType = inviteExpertType();

		// Without a configured invite type there is no scene number to build, so the F7 stays
		// unfiltered.
		if (null == expertType) {
			return;
		}
		Map<String, Object> paramMap = new HashMap<>(4);
		//取分录行的指标类型作为过滤参数
		DynamicObject row = view.getModel().getEntryRowEntity("entryentity", evt.getRow());
		if(null != row  && null != row.getDynamicObject("indextype")) {
			paramMap.put("indextypeid", row.getLong("indextype.id"));
			paramMap.put("indextype", row.getString("indextype.name"));
		}
		// ismustinput makes the other setExpertF7Filter apply the id filter even when no scheme
		// matches.
		paramMap.put("ismustinput", true);

		// The scene number is built from the invite type, so src_expert gives
		// src_scorertask_src_expert_filter. The project is taken from the current bill.
		setExpertF7Filter(evt, ExtFilterUtils.getProjectObjFromBillObj(view.getModel().getDataEntity()),"src_scorertask_"+expertType+'_'+"filter" , paramMap);
		
	}

	/**
	 * 对于普通的用户界面，设置管理界面中的常用人员的不可见性
	 * @param view
	 */
	public static void setUsualUserVisible(IFormView view) {
		String expertType = PdsCommonUtils.object2String(ParamUtil.getParamObj("0DUM2+6E41IA", "experttype"), "");
		// Only the value 1 hides the usualuser control; any other value leaves its visibility
		// unchanged.
		if ("1".equals(expertType)) {
			view.setVisible(Boolean.FALSE, new String[] { "usualuser" });
		}
	}

}
