/*
 * Helpers for DynamicObject data. Two helpers copy or read multi-select base data rows and one
 * lists the keys of a container's controls. The rest convert DynamicObjects to and from maps with
 * DcJsonSerializer. Every serializer method builds a DynamicObjectSerializationBinder with
 * setOnlyDbProperty(false), and the array variants differ only in which type drives the binder and
 * how default values are handled. A null input returns null, and an empty one returns an immutable
 * empty list.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.BasedataPropEdit;

public class DynamicObjectUtil {
	
	public static void setMulBdData(DynamicObject obj, 
			DynamicObjectCollection mulBdCols, String pro){
		DynamicObjectCollection newCols = obj.getDynamicObjectCollection(pro);
		DynamicObject bdObj = null;
		//数据来源
		for(DynamicObject row : mulBdCols){
			// The value at index 1 of each source row is taken as the selected base data object.
			// The new row gets only its primary key in fbasedataid. Rows are appended, so entries
			// already in pro are kept.
			bdObj = (DynamicObject)row.get(1);
			if(bdObj == null){
				continue;
			}
			DynamicObject cl = newCols.addNew();
			cl.set("fbasedataid", bdObj.getPkValue());
		}
	}
	
	public static List<Long> getMulId(DynamicObjectCollection rows){
		List<Long> ids = new ArrayList<>(16);
		if(rows == null || rows.size() == 0){
			return ids;
		}
		DynamicObject obj = null;
		for(DynamicObject row : rows){
			// Reads the same index-1 object as setMulBdData, and the cast requires every primary
			// key to be a Long. A null or empty collection gives an empty, mutable list.
			obj = (DynamicObject)row.get(1); 
			if(obj != null){
				ids.add((Long)obj.getPkValue());
			}
		}
		return ids;
	}



	public static List<String> getContainerProperties(Container container) {
		List<Control> items = container.getItems();
		List<String> properties = new ArrayList<String>(items.size());
		for(Control control : items){
			// Only direct items are read. Operation columns and base data edits are left out, so
			// the list can be shorter than items.
			if(control instanceof OperationColumn || control instanceof BasedataPropEdit)
				continue;
			properties.add(control.getKey());
		}
		return properties;
	}
	
	public static List<Map<String, Object>> serializeToListMap(DynamicObject[] objects) {
		if (objects == null)
			return null;
		if (objects.length == 0)
			return Collections.emptyList();
		List<Map<String, Object>> list = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {
			// A new binder is built per object from that object's own type, so the array may mix
			// types, unlike the overloads that take dt.
			DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(object.getDynamicObjectType());
			binder.setOnlyDbProperty(false);
			DcJsonSerializer jsr = new DcJsonSerializer(binder);
			Map<String, Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}
		return list;
	}
	
	public static Map<String, Object> serializeToMap(DynamicObject object) {
		if (object == null)
			return null;
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(object.getDynamicObjectType());
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		Map<String, Object> map = jsr.serializeToMap(object, null);
		return map;
	}
	
	public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt) {
		// Passes false, so default values are not serialized.
		return serializeToMap(objects, dt, false);
	}

	public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt, boolean isSerializeDefaultValue) {
		if (objects == null)
			return null;
		if (objects.length == 0)
			return Collections.emptyList();
		// One binder and serializer are shared by the whole array, so every object is treated as
		// type dt.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		binder.setSerializeDefaultValue(isSerializeDefaultValue);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		List<Map<String, Object>> list = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {
			Map<String, Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}
		return list;
	}
	
	public static List<Map<String, Object>> serializeToMapWithOutDefaultValue(DynamicObject[] objects, DynamicObjectType dt) {
		if (objects == null)
			return null;
		if (objects.length == 0)
			return Collections.emptyList();
		// Same as the three-argument overload, except setSerializeDefaultValue is never called and
		// the binder keeps its own setting.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		List<Map<String, Object>> list = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {
			Map<String, Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}
		return list;
	}

	public static List<DynamicObject> deserializeFromMap(List<Map<String, Object>> objects, DynamicObjectType dt) {
		if (objects == null)
			return null;
		if (objects.isEmpty())
			return Collections.emptyList();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		// Default-value handling is switched on for reading. Each map is turned back into an
		// object of type dt and cast to DynamicObject.
		binder.setSerializeDefaultValue(true);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		
		List<DynamicObject> list = new ArrayList<>(objects.size());
		for (Map<String, Object> object : objects) {
			DynamicObject dynamicObject = (DynamicObject) jsr.deserializeFromMap(object, null);
			list.add(dynamicObject);
		}
		return list;
	}
	
	
}
