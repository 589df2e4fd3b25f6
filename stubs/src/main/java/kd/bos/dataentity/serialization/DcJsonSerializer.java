// Stand-in for the host platform: turns a data entity into nested maps (JSON-ready) and back, following its entity type.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** Map of property name to value: references as nested maps, entries as lists of maps, multi-language text as lang->text maps. */
    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        DynamicObject obj = (DynamicObject) dataEntity;
        return toMap(obj, obj.getDynamicObjectType() != null ? obj.getDynamicObjectType() : binder.getDataEntityType());
    }

    private Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (binder.isOnlyDbProperty() && p.isDbIgnore()) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (!binder.isSerializeDefaultValue() && p != type.getPrimaryKey() && isDefault(v)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, row.getDynamicObjectType()));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = toMap(ref, ref.getDynamicObjectType());
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).toMap();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    private static boolean isDefault(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v)
                || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                || ((v instanceof Long || v instanceof Integer) && ((Number) v).longValue() == 0L)
                || (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())
                || (v instanceof LocaleString && ((LocaleString) v).toMap().isEmpty());
    }

    /** A new data entity of the binder's type filled from a map made by serializeToMap (or read back from its JSON). */
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return fromMap(map, binder.getDataEntityType());
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(Map<String, Object> map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.clear();
                if (v instanceof List) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                    for (Object row : (List<Object>) v) {
                        rows.add(fromMap((Map<String, Object>) row, itemType));
                    }
                }
                continue;
            }
            if (p instanceof DynamicComplexProperty && v instanceof Map) {
                DynamicObjectType refType = ((DynamicComplexProperty) p).getComplexType(obj);
                v = refType == null ? null : fromMap((Map<String, Object>) v, refType);
            } else if (v instanceof Map) {
                v = LocaleString.fromMap((Map<?, ?>) v);
            } else if (Date.class.equals(p.getPropertyType()) && v != null && !(v instanceof Date)) {
                v = toDate(v);
            }
            obj.set(p.getName(), v);
        }
        return obj;
    }

    private static Date toDate(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                if (s.length() == f.length()) {
                    return fmt.parse(s);
                }
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }
}
