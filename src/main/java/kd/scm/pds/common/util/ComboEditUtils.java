/*
 * Reads the options of combo fields from entity metadata and returns them as ComboItem lists,
 * key-to-name maps or single lookups. The map builders create a blank object of the named entity,
 * or a blank row of one of its entries, only to reach that type's ComboProp. They then copy each
 * option's value and LocaleString name. getComboKeyByValue and getCombListNameByVale do linear
 * searches over metadata or an item list and return null when nothing matches.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ComboEditUtils {

	/**
	 * Item order follows the map's iteration order, so a LinkedHashMap keeps the caller's order.
	 * Each caption wraps the map value in a LocaleString.
	 */
	public static List<ComboItem> getComboList(Map<String, String> comboMap) {
		List<ComboItem> comboItemList = new ArrayList<>(10);
		for (Map.Entry<String, String> comboMapEntry : comboMap.entrySet()) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(comboMapEntry.getKey());
			comboItem.setCaption(new LocaleString(comboMapEntry.getValue()));
			comboItemList.add(comboItem);
		}
		return comboItemList;
	}

	public static String getComboKeyByValue(DynamicObject billObj, String combField, String value) {
		MainEntityType dataEntityType = (MainEntityType) billObj.getDataEntityType();
		Map<String, EntityType> entityTypeMap = dataEntityType.getAllEntities();
		// Searches the main entity and every entry type from getAllEntities. The first type where
		// combField exists and getItemByName gives a non-null result decides the answer. The cast
		// requires combField to be a combo property wherever that name appears.
		for (Map.Entry<String, EntityType> entityType : entityTypeMap.entrySet()) {
			DataEntityPropertyCollection properties = entityType.getValue().getProperties();
			ComboProp comboUnitProp = (ComboProp) properties.get(combField);
			if (null != comboUnitProp && null != comboUnitProp.getItemByName(value)) {
				return comboUnitProp.getItemByName(value);
			}
		}
		return null;
	}

	public static Map<String, Object> getComboKeyValueMap(String entityName, String combField) {
		// The blank object is used only to reach the header type, so combField must be a
		// header-level combo property; fields on entries go through getComboKeyValueMapFromEntry.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
		ComboProp iDataEntityProperty = (ComboProp) dynamicObject.getDataEntityType().getProperties().get(combField);
		Map<String, Object> resultMap = new HashMap<>(16);
		for (ValueMapItem comboItem : iDataEntityProperty.getComboItems()) {
			String key = comboItem.getValue();
			LocaleString value = comboItem.getName();
			resultMap.put(key, value);
		}
		return resultMap;
	}

	public static Map<String, Object> getComboKeyValueMapFromEntry(String entityName, String entryName,
			String combField) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
		DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectCollection(entryName)
				.getDynamicObjectType();
		// A blank row built from the entry collection's type exposes the entry-level properties,
		// which the header type does not list.
		DynamicObject entryDynamicOperationsObject = new DynamicObject(dynamicObjectType);
		ComboProp iDataEntityProperty = (ComboProp) entryDynamicOperationsObject.getDataEntityType().getProperties()
				.get(combField);
		Map<String, Object> resultMap = new HashMap<>(16);
		// Unlike getComboKeyValueMap, a field that does not exist on the entry returns an empty
		// map instead of being dereferenced.
		if (null == iDataEntityProperty) {
			return resultMap;
		}
		for (ValueMapItem comboItem : iDataEntityProperty.getComboItems()) {
			String key = comboItem.getValue();
			LocaleString value = comboItem.getName();
			resultMap.put(key, value);
		}
		return resultMap;
	}

	public static List<ComboItem> getCombList(String entityName) {
		Map<String, String> propetiesMap = PdsMetadataUtil.getProMap(entityName, true);
		List<ComboItem> combList = new ArrayList<>(16);
		// When the metadata gives no properties, the pre-built empty list is returned, never null.
		if (!CollectionUtils.isEmpty(propetiesMap)) {
			combList = PdsMetadataUtil.buildPropComboItems(propetiesMap);
		}
		return combList;
	}

	public static String getCombListNameByVale(List<ComboItem> combList, String value) {
		for (ComboItem comboItem : combList) {
			// Returns the zh_CN caption of the first item whose value equals value, whatever the
			// current language; returns null when no item matches.
			if (comboItem.getValue().equals(value)) {
				return comboItem.getCaption().getLocaleValue_zh_CN();
			}
		}
		return null;
	}

}
