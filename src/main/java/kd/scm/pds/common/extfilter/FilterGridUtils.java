/*
 * Connects a form's filtergridap control to its stored filter condition and turns a saved
 * extended-filter scheme into a ready QFilter. setEntityNumber points the grid at the entity
 * chosen in basedata or bizobject. setCondition loads JSON from condition_tag or condition into
 * the grid, and saveCondition writes the grid's current condition back to condition_tag as JSON.
 * getQFilter loads an audited, enabled scheme by number or id and returns a map holding its
 * metadata together with the QFilter and readable description built from its condition.
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class FilterGridUtils {
    
    private static Log log = LogFactory.getLog(FilterGridUtils.class);
    
    /**
     * 根据basedata(或bizobject)有没有值 设置filterGrid的Entity并绑定数据
     * @param view
     */
    public static void setEntityNumber(IFormView view) {
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
        Object obj = null;
        // If reading basedata throws, the value comes from bizobject instead.
        try {
            obj = view.getModel().getValue("basedata");
        } catch (Exception e) {
            obj = view.getModel().getValue("bizobject");
        }
        // No selection clears the grid's entity; bindData runs in both cases.
        if (null == obj) {
            filterGrid.setEntityNumber(null);
        } else {
            DynamicObject basedataObj = (DynamicObject) obj;
            filterGrid.setEntityNumber(basedataObj.getString("number"));
        }
        filterGrid.bindData(null);
    }

    public static FilterCondition loadCondition(IFormView view) {
        FilterCondition filterCondition;
        Object content = view.getModel().getValue("condition_tag");
        // condition_tag takes precedence, and condition is read only when the tag is blank.
        if (StringUtils.isBlank(content)) {
            content = view.getModel().getValue("condition");
        }
        if (StringUtils.isBlank(content)) {
            return null;
        }
        String filter = String.valueOf(content);
        // Text with four or fewer characters after trimming, such as {}, counts as no condition.
        if (StringUtils.isBlank(filter) || filter.equals("") || filter.trim().length() <= 4) {
            return null;
        } else {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        return filterCondition;
    }

    /**
     * 加载页面数据
     * @param view
     */
    public static void setCondition(IFormView view) {
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
        FilterCondition filterCondition = loadCondition(view);
        // Without a stored condition the grid keeps the value it already had.
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 返回filterGrid的过滤条件
     * @param view
     * @return FilterCondition
     */
    public static FilterCondition getCondition(IFormView view) {
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        return condition;
    }

    /**
     * 将控件上的条件格式化后存起来
     * @param view
     */
    public static void saveCondition(IFormView view) {
        // A null grid condition stores an empty string, so loadCondition falls back to the
        // condition field on its next read.
        String filter = "";
        FilterCondition filterCondition = getCondition(view);
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        view.getModel().setValue("condition_tag", filter);
    }
    
    public static Map<String, Object> getQFilter(String entityName, String schemeNumber){
		QFilter qFilter = new QFilter("number", "=", schemeNumber)
				.and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=" , "1");
		return getQFilter(entityName, qFilter);
    }
	
	public static Map<String, Object> getQFilter(String entityName, long schemeId){
		QFilter qFilter = new QFilter("id", "=", schemeId) 
						.and("status", "=", BillStatusEnum.AUDIT.getVal())
						.and("enable", "=" , "1");
		return getQFilter(entityName, qFilter);
	}
	
	private static Map<String, Object> getQFilter(String entityName, QFilter qFilter) {
		// Every key listed here exists even when no scheme is found, so callers can read them
		// without checking; billid defaults to 0.
		Map<String, Object> resultMap = new HashMap<>(4);
		resultMap.put("qfilter", null);
		resultMap.put("description", null);
		resultMap.put("name", null);
		resultMap.put("remark", null);
        resultMap.put("orderby", null);
        resultMap.put("billid", 0);
		resultMap.put("bizobject", null);
		resultMap.put("filterfield", null);
		String selectFields = "id,name,remark,basedata,bizobject,condition,condition_tag,orderby,bizobject,filterfield";
		DynamicObject extfilterObj = BusinessDataServiceHelper.loadSingle(entityName, selectFields, qFilter.toArray());
		if (Objects.isNull(extfilterObj)) {
			return resultMap;
		}
        // These reads are best effort: a failure is only logged at debug level and the method
        // continues, leaving the keys after the failing read at their defaults.
        try {
            resultMap.put("name", extfilterObj.getString("name"));
            resultMap.put("remark", extfilterObj.getString("remark"));
            resultMap.put("billid", extfilterObj.getPkValue());
            resultMap.put("bizobject", extfilterObj.get("bizobject.number"));
            resultMap.put("filterfield", extfilterObj.get("filterfield"));
            resultMap.put("orderby", extfilterObj.getString("orderby"));
        } catch (Exception e) {
            log.debug("get ext filter sort info failed", e);
        }
		String entitykey = null;
		// The entity key comes from basedata.number, or from bizobject.number when reading
		// basedata throws.
		try {
            entitykey = extfilterObj.getString("basedata.number");
        } catch (Exception e) {
            entitykey = extfilterObj.getString("bizobject.number");
        }
		String filter = extfilterObj.getString("condition_tag");
		if (StringUtils.isBlank(filter)) {
            filter = extfilterObj.getString("condition");
        }
		// A scheme without a usable condition returns only its metadata, with qfilter and
		// description null and without the qfilters or entitykey keys.
		if (StringUtils.isBlank(filter) || filter.equals("") || filter.trim().length() <= 4) {
			return resultMap;
		} else {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			// The condition is compiled against the entity's metadata, and scripts[1] becomes the
			// readable description only when the builder returns more than one script.
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entitykey);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			String[] scripts = filterBuilder.buildFilterScript();
			if (scripts.length > 1) {
				resultMap.put("description", scripts[1]);				
			}
			resultMap.put("qfilter", filterBuilder.getQFilter());
			resultMap.put("qfilters", filterBuilder.getQFilters());
			resultMap.put("entitykey", entitykey);
			return resultMap;
		}
	}
}
