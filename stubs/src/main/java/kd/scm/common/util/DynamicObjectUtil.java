// Stand-in for the maker's scm common module: field lists and row helpers computed from entity metadata.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class DynamicObjectUtil {

    /** Header field keys of the entity, comma separated (entries, the key and x_id companions left out). */
    public static String getSelectfields(String entity, boolean flag) {
        return String.join(",", fieldNames(EntityMetadataCache.getDataEntityType(entity)));
    }

    /** base followed by the entry's field keys written as entry.field. */
    public static String getEntrySelectfields(String base, String entity, String entry, boolean flag) {
        EntityType entryType = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entry);
        StringBuilder fields = new StringBuilder(base == null ? "" : base);
        if (entryType == null) {
            return fields.toString();
        }
        for (String name : fieldNames(entryType)) {
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append(entry).append('.').append(name);
        }
        return fields.toString();
    }

    /**
     * Property names of the object, without its primary key (copies made from them are new records) and without
     * its entries (callers copy entry rows themselves, row by row).
     */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        IDataEntityProperty pk = obj.getDynamicObjectType().getPrimaryKey();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p != pk && !(p instanceof EntryProp)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    public static List<String> getEntryentityProperties(DynamicObjectType rowType) {
        return propertyNames(rowType);
    }

    /** Field keys shown in the grid, in the grid's order. */
    public static List<String> getContainerProperties(EntryGrid grid) {
        List<String> keys = new ArrayList<>();
        for (Control item : grid.getItems()) {
            keys.add(item.getKey());
        }
        return keys;
    }

    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String field) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getString(field), row);
        }
        return map;
    }

    public static void setBillEntrySeq(DynamicObject bill, String entry) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            row.set("seq", seq++);
        }
    }

    private static List<String> propertyNames(IDataEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    private static List<String> fieldNames(IDataEntityType type) {
        List<String> names = new ArrayList<>();
        IDataEntityProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp || p instanceof SubEntryProp || p == pk || (name.endsWith("_id")
                    && type.getProperties().containsKey(name.substring(0, name.length() - 3)))) {
                continue;
            }
            names.add(name);
        }
        return names;
    }
}
