/*
 * Sorts data for ranking and ordering. mapSortByValue turns a map of decimal scores into a list of
 * entries ordered by value, and getRankFromSortedList then turns that list into 1-based ranks per
 * key, so the two are meant to be called in that order. sortDynamicObjectList sorts rows in place
 * by a multi-field spec that getOrderByMap parses into an ordered field-to-descending map. It
 * reports failure through the returned ExtPluginContext instead of throwing.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 排序工具类
 *
 */
public class PdsSortUtils {

	/**
	 * 对Map按照Value进行排序
	 * @param isDesc true为降序  false为升序
	 * @return 返回已经排序的list
	 */
	public static List<Entry<String, BigDecimal>> mapSortByValue(Map<String, BigDecimal> map, final boolean isDesc){
		List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
		Collections.sort(list, new Comparator<Entry<String, BigDecimal>>() {
			public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
				if(isDesc) {
					// Descending negates the natural BigDecimal order. Collections.sort is stable,
					// so equal values keep the map's iteration order. A null value throws
					// NullPointerException.
					return -o1.getValue().compareTo(o2.getValue());
				}
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return list;
	}

	/**
	 * 已经排序好的list，根据key 找到它的排名
	 * @param sortList 已经排序过的list
	 * @return map key=map的key，value=排名(1,2,3,4,5...)
	 */
	public static Map<String, Integer> getRankFromSortedList(List<Entry<String, BigDecimal>> sortList){
		Map<String, Integer> sortMap = new HashMap<>(sortList.size());
		// Rank follows list position, so ties still get distinct ranks: a sorted list b=9, c=7,
		// a=7 yields b=1, c=2, a=3. A key repeated in the list keeps the rank of its last
		// position.
		int rank=1;
		for (Entry<String, BigDecimal> entry : sortList) {
			sortMap.put(entry.getKey(), rank++);
		}
		return sortMap;
	}
	
	/**
	 * 排序DynamicObjectCollection，字段可以是DynamicObject Date BigDecimal Integer Long String
	 * @param rows  待排序的行
	 * @param orderByStr  形式like: 属性1,属性2 desc,... desc表示要翻转排序
	 * @return 排序结果，失败时包含异常信息
	 */
	public static ExtPluginContext sortDynamicObjectCollection(DynamicObjectCollection rows, String orderByStr) {
		return sortDynamicObjectList(rows, orderByStr);
	}
	
	/**
	 * 排序List<DynamicObject>，字段可以是DynamicObject Date BigDecimal Integer Long String
	 * @param rows  待排序的行
	 * @param orderByStr  形式like: 属性1,属性2 desc,... desc表示要翻转排序
	 * @return 排序结果，失败时包含异常信息
	 */
	public static ExtPluginContext sortDynamicObjectList(List<DynamicObject> rows, String orderByStr) {
		ExtPluginContext context = new ExtPluginContext();
		
		// Parsed once, outside the comparator; the LinkedHashMap order is the priority of the sort
		// keys.
		final Map<String, Boolean> orderByMap = getOrderByMap(orderByStr);
		
		try{
			// Sorts the caller's list itself, so a collection passed through
			// sortDynamicObjectCollection is reordered in place.
			Collections.sort(rows, new Comparator<DynamicObject>(){

				@Override
				public int compare(DynamicObject row1, DynamicObject row2) {
					for(Entry<String, Boolean> entry:orderByMap.entrySet()){
						String fieldName = entry.getKey();
						boolean isDesc = entry.getValue();
						Object obj1 = row1.get(fieldName);
						Object obj2 = row2.get(fieldName);
						// When either row lacks the value, the field counts as equal and the next
						// key decides; if every key is skipped or equal, the rows compare as 0.
						// The type branch is chosen from row1's value alone, so a row2 value of
						// another type throws ClassCastException, which the catch below turns into
						// a failed context.
						if(null==obj1 || null==obj2){
							continue;
						}else if(obj1 instanceof DynamicObject){
							// Reference fields compare by the id of the referenced object.
							long value1 = ((DynamicObject)obj1).getLong("id");
							long value2 = ((DynamicObject)obj2).getLong("id");
							if(value1 != value2){
								// Each branch returns only 1 or -1, never the size of the
								// difference; desc simply swaps which side wins.
								return isDesc? (value2>value1?1:-1) : (value1>value2?1:-1);
							}	
						}else if(obj1 instanceof java.util.Date){
							Date value1 = (Date)obj1;
							Date value2 = (Date)obj2;
							if(value1.compareTo(value2) != 0){
								return isDesc? (value2.compareTo(value1)>0?1:-1) : (value1.compareTo(value2)>0?1:-1);
							}
						}else if(obj1 instanceof BigDecimal){
							BigDecimal value1 = (BigDecimal)obj1;
							BigDecimal value2 = (BigDecimal)obj2;
							if(value1.compareTo(value2) != 0){
								return isDesc? (value2.compareTo(value1)>0?1:-1) : (value1.compareTo(value2)>0?1:-1);
							}
						}else if(obj1 instanceof Integer){
							int value1 = (Integer)obj1;
							int value2 = (Integer)obj2;
							if(value1 != value2){
								return isDesc? (value2>value1?1:-1) : (value1>value2?1:-1);
							}
						}else if(obj1 instanceof Long){
							long value1 = (Long)obj1;
							long value2 = (Long)obj2;
							if(value1 != value2){
								return isDesc? (value2>value1?1:-1) : (value1>value2?1:-1);
							}
						}else{
							// Any other type is cast to String: equality ignores case, while the
							// ordering uses case-sensitive compareTo.
							String value1 = (String)obj1;
							String value2 = (String)obj2;
							if(!value1.equalsIgnoreCase(value2)){
								return isDesc? (value2.compareTo(value1)>0?1:-1) : (value1.compareTo(value2)>0?1:-1);
							}
						}
					}
					return 0;
				}
			});
		}catch(Exception e){
			// Marks the context failed and carries the exception message back to the caller.
			context.setSucced(false);
			context.setMessage(e.getMessage());
		}
		return context;
	}
	
	public static Map<String, Boolean> getOrderByMap(String orderByStr){
		Map<String, Boolean> orderByMap = new LinkedHashMap<>(4);
		// Expected format is field1,field2 desc. There are no spaces around commas, and a key is
		// descending only when exactly one space separates it from desc (in any case). For amount
		// desc,name the map is amount=true, name=false. A null spec throws NullPointerException.
		String[] orderBys = orderByStr.split("\\,");
		for(String orderBy : orderBys){
			String[] orderBys2 = orderBy.split("\\ ");
			boolean isDesc = (orderBys2.length==2 && orderBys2[1].equalsIgnoreCase("desc"));
			// A repeated field keeps its first position but takes the flag of its last occurrence.
			orderByMap.put(orderBys2[0], isDesc);
		}
		return orderByMap;
	}
}
