/*
 * Small helpers for filter results: an initial result map, a joined list of names, and the
 * per-base-data summary lines kept in ExtFilterContext.
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class PdsQFilterHelper {
	
	public static Map<String, Object> initQFilterMap(){
		Map<String, Object> resultMap = new HashMap<String, Object>(2);
		resultMap.put("qfilter", null);
		// The description starts as an empty string rather than null.
		resultMap.put("description", "");
		return resultMap;
	}
	
	public static String buildNames(List<String> names){
		// Null or empty input gives null.
		if(names == null || names.size() == 0){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		char side = '、';
		for(String name : names){
			sb.append(name).append(side);
		}
		// Every name is followed by 、 and the last separator is cut off, so A and B become A、B.
		return sb.substring(0, sb.toString().lastIndexOf(side));
	}
	
	public static void buildQFilterDescription(ExtFilterContext context){
		// Nothing is recorded when the context has no qfilter; otherwise the call adds one
		// baseDataName-prefixed line to allQFilter and one to allDescription, separated from
		// earlier lines by a newline.
		if(StringUtils.isBlank(context.getQfilter())){
			return;
		}
		StringBuilder qfilter = new StringBuilder(context.getBaseDataName())
				.append(':').append(context.getQfilter().toString());
		if(StringUtils.isBlank(context.getAllQFilter())){
			context.setAllQFilter(qfilter);
		}else{
			context.setAllQFilter(context.getAllQFilter().append('\n').append(qfilter));
		}
		StringBuilder description = new StringBuilder(context.getBaseDataName())
				.append(':').append(context.getDescription());
		if(StringUtils.isBlank(context.getAllDescription())){
			context.setAllDescription(description);
		}else{
			context.setAllDescription(context.getAllDescription().append('\n').append(description));
		}
	}
}
