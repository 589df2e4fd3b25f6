/*
 * Resolves a named parameter value from extension-parameter records. A record is found by id,
 * number or plugin name. Its "entryentity_para" rows are then searched for the parameter number,
 * and a non-blank "paramvalue" there replaces the caller's default. Found records are pooled in
 * PdsObjectPools under entity name plus lookup key, so repeat lookups skip the query. The id-based
 * path checks two things first: a per-account cache of already resolved values, then the
 * project-level "src_extendparam" table whenever a non-zero project id is given.
 */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.sdk.annotation.SdkPublic;

/**
 * 扩展参数工具类
 */
@SdkPublic
public class ExtParameterUtils {
	/**
	 * 获得扩展参数，先从缓存中查，然后从项目扩展参数表中查，最后从参数表中根据id查
	 * 
	 * @param entityName 扩展参数表
	 * @param id 单据主键
	 * @param paramName 参数编码
	 * @param defaultValue 默认值
	 * @param projectId 项目主键
	 */
	public static Object getExtParameterValueById(String entityName, long id, String paramName, Object defaultValue, long projectId) {
        // The cache key is built from the current account id, the entity name and the record id,
        // so accounts and records do not share cached values.
        String poolKey = PdsCommonUtils.buildString(RequestContext.get().getAccountId(), '|', entityName, '_', id);
		Map<String, String> paramMap = PdsObjectPools.getCache().getAll(poolKey);
		Object valueObj = null;
		if (null != paramMap && paramMap.size() > 0) {
            // The project-qualified key is tried first. The bare paramName key is only a fallback,
            // because this method itself only ever stores project-qualified keys.
            valueObj = paramMap.get(PdsCommonUtils.buildString(paramName, '_', projectId));
            if (null != valueObj) {
            	return valueObj;
            }
			valueObj = paramMap.get(paramName);
			if (null != valueObj) {
				return valueObj;
			}
		}
		// 先从项目扩展参数表获得
		valueObj = getExtParameterObjByExtendParam(paramName, projectId);
		if (null == valueObj) {
			DynamicObject extParameterObj = getExtParameterObjById(entityName, id);
            // A null extParameterObj is allowed here: getExtParameterValue then just returns
            // defaultValue.
            valueObj = getExtParameterValue(extParameterObj, paramName, defaultValue);
		}
		// The value is cached as its string form under "<paramName>_<projectId>", defaults included,
		// so another project does not read it. A later cache hit returns a String even if a Boolean
		// was first returned, so read flags through convertToBoolen.
		if (null != valueObj) {
		    // getAll can yield null on a miss, so a fresh map is made. On a hit the existing map
		    // is extended and written back whole.
		    if (null == paramMap) {
        		paramMap = new HashMap<>(8);
        	}
			paramMap.put(PdsCommonUtils.buildString(paramName, '_', projectId), valueObj.toString());
 	        PdsObjectPools.getCache().put(poolKey, paramMap);
		}
		// Null is returned only when no layer matched and defaultValue is itself null. Nothing is
		// cached then, so every later call repeats all the queries.
		return valueObj;
	}
	
	public static Object getExtParameterValueByNumber(String entityName, String number, String paramName, Object defaultValue) {
		DynamicObject extParameterObj = getExtParameterObjByNumber(entityName, number);
		return getExtParameterValue(extParameterObj, paramName, defaultValue);
	}
	
	public static Object getExtParameterValueByPluginname(String entityName, String pluginname, String paramName, Object defaultValue) {
		DynamicObject extParameterObj = getExtParameterObjByPluginname(entityName, pluginname);
		return getExtParameterValue(extParameterObj, paramName, defaultValue);
	}
	
	public static Object getExtParameterValueByObj(DynamicObject extParameterObj, String paramName, Object defaultValue) {
		return getExtParameterValue(extParameterObj, paramName, defaultValue);
	}
	
	public static DynamicObject getExtParameterObjById(String entityName, long id) {
		String key = entityName + "|" + String.valueOf(id);
		QFilter qfilter = new QFilter("id", "=", id);
		return getExtParameterObj(entityName, key, qfilter);
	}
	
	public static DynamicObject getExtParameterObjByNumber(String entityName, String number) {
		String key = entityName + "|" + number;
		QFilter qfilter = new QFilter("number", "=", number);
		return getExtParameterObj(entityName, key, qfilter);
	}
	
	public static DynamicObject getExtParameterObjByPluginname(String entityName, String pluginName) {
		// A "|" suffix narrows the match. A suffix of at most two characters is read as the
		// entry's order, and a longer one as its number. For example "X|3" filters order = 3,
		// while "X|N001" filters number = "N001".
		String[] pluginNames = pluginName.split("\\|");
		QFilter qfilter = new QFilter("pluginname", "=", pluginNames[0]);
		if (pluginNames.length > 1) {
		    if (pluginNames[1].length() <= 2) {
		        qfilter.and("order", "=", PdsCommonUtils.object2Integer(pluginNames[1]));
		    } else {
		        qfilter.and("number", "=", pluginNames[1]);
		    }
		}
        // The pool key uses the full string with its suffix, so "X|1" and "X|2" are pooled
        // separately.
        String key = PdsCommonUtils.buildString(entityName, "_", pluginName);
		return getExtParameterObj(entityName, key, qfilter);
	}
	
	/**
	 * Only the id is queried first, and then the full object is loaded so that its parameter entry
	 * rows are available. A found object is pooled under key. A miss is not pooled and is queried
	 * again on the next call.
	 */
	private static DynamicObject getExtParameterObj(String entityName, String key, QFilter qfilter) {
		DynamicObject extParameterObj = (DynamicObject)PdsObjectPools.getInstance(key);
		if (null == extParameterObj) {

			// 没有缓存的话查询，并且加入到缓存中
			extParameterObj = QueryServiceHelper.queryOne(entityName, "id", qfilter.toArray());
			if (null != extParameterObj) {
				long id = extParameterObj.getLong("id");
				extParameterObj = BusinessDataServiceHelper.loadSingle(id,entityName);
				PdsObjectPools.putInstance(key, extParameterObj);
			}
		}
		return extParameterObj;
	}
	
	private static Object getExtParameterValue(DynamicObject extParameterObj, String paramName, Object defaultValue) {
		Object paramValue = defaultValue;
		if (null != extParameterObj) {
			DynamicObjectCollection rows = extParameterObj.getDynamicObjectCollection("entryentity_para");
			if (null != rows && rows.size() > 0) {
			    // The first row whose parameter number equals paramName decides the result. If
			    // that row's value is blank, the default is kept rather than trying later
			    // duplicate rows.
			    Optional<DynamicObject> optimalObj = rows.stream().filter(e -> Objects.equals(e.getString("parameter.number"), paramName)).findFirst();
			    if (optimalObj.isPresent()) {
			        Object paramVauleObj = optimalObj.get().get("paramvalue");
	                if (StringUtils.isNotBlank(paramVauleObj)) {
	                    paramValue = paramVauleObj;
	                }
			    }
			}
		}
		return paramValue;
	}
	
    /**
     * A Boolean is returned as is. Anything else is true only when its string form is exactly "1"
     * or "true", so "TRUE", "yes" and null all give false.
     */
    public static boolean convertToBoolen(Object previousObj) {
        if (previousObj instanceof Boolean) {
            return (boolean) previousObj;
        }
        return Objects.equals(String.valueOf(previousObj), "1") || Objects.equals(String.valueOf(previousObj), "true");
    }
    
    /**
     * Only the first matching project row is read. Its raw paramvalue is returned without the
     * blank check used for record values, so any non-null project value, even an empty one, ends
     * the lookup in getExtParameterValueById.
     */
    public static Object getExtParameterObjByExtendParam(String paramName, long projectId) {
    	if (projectId == 0) {
    		return null;
    	}
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("parameter.number", "=", paramName);
		DynamicObject extObj = QueryServiceHelper.queryOne("src_extendparam", "paramvalue", qfilter.toArray());
		if (null == extObj) return null;
		return extObj.get("paramvalue");
    }
}
