/*
 * Turns an extended-filter scheme, found by id or by number, into instances of the plugin classes
 * named in its entries. Both lookups accept only an audited, enabled scheme and its enabled
 * entries, and they read the plugin class names in entry sequence. Each name is served from
 * PdsObjectPools, or created by reflection and then pooled, so one instance per class name is
 * shared across calls. The single factory is reached through getInstance.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ExtFilterFactory {
	
	public <E> List<E> getExtFilterInstance(String entityName, long schemeId){
		List<String> extFilterNames = getFilterName(entityName, schemeId);
		return getExtFilterInstance(extFilterNames);
	}
	
	public <E> List<E> getExtFilterInstance(String entityName, String schemeNumber){
		List<String> extFilterNames = getFilterName(entityName, schemeNumber);
		return getExtFilterInstance(extFilterNames);
	}

	private <E> List<E> getExtFilterInstance(List<String> extFilterNames) {
		// A scheme with no matching rows yields null rather than an empty list, so callers must
		// check for null.
		if(extFilterNames == null || extFilterNames.size() == 0){
			return null;
		}
		List<E> extFilters = new ArrayList<E>(8);
		for(String extFilterName : extFilterNames){
			try {
				// A pooled instance is reused as is; creation happens only on a pool miss.
				E instance = PdsObjectPools.getInstance(extFilterName);
				if(null != instance){
					extFilters.add(instance);
					continue;
				}
				// The class needs a public no-argument constructor, and the unchecked cast means a
				// class of the wrong type only fails where the caller uses the element.
				instance = (E)Class.forName(extFilterName).newInstance();
				if(null != instance){
					PdsObjectPools.putInstance(extFilterName, instance);
					extFilters.add(instance);
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ext) {
			    // Any lookup or construction failure aborts the whole list with a business
			    // exception that names the class.
			    throw new KDBizException(extFilterName+"###instance classException:" + ext.getMessage());
			} 
		}
		return extFilters;
	}
	
	private List<String> getFilterName(String entityName, long schemeId){
		QFilter qFilter = new QFilter("id", "=", schemeId)
				.and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=" , "1")
				.and("entryentity.entryenable", "=" , "1");
		return getFilterName(entityName, qFilter);
	}
	
	private List<String> getFilterName(String entityName, String schemeNumber){
		QFilter qFilter = new QFilter("number", "=", schemeNumber)
				.and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=" , "1")
				.and("entryentity.entryenable", "=" , "1");
		return getFilterName(entityName, qFilter);
	}
	
	private List<String> getFilterName(String entityName, QFilter qFilter){
		// Ordering by entryentity.seq returns the plugin names in entry sequence, which is the
		// order of the resulting instances.
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "entryentity.pluginname", qFilter.toArray(), "entryentity.seq");
		if(rows == null || rows.size() == 0){
			return null;
		}
		return rows.stream().map(row -> row.getString("entryentity.pluginname")).collect(Collectors.toList());
	}
	
	private ExtFilterFactory() {
	}
	
	public static ExtFilterFactory getInstance() {
		return SingletonHolder.SINSTANCE;
	}
	
	/**
	 * Holder idiom: the JVM creates the instance once, on the first getInstance call, without
	 * explicit locking.
	 */
	private static final class SingletonHolder {
		private static final ExtFilterFactory SINSTANCE = new ExtFilterFactory();
	}
}
