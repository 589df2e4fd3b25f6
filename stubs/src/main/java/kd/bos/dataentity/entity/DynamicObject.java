// Stand-in for the host platform: in-memory data entity with typed getters, dotted paths and base-data id companions.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String ID_SUFFIX = "_id";

    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();
    private transient Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The stored values by property name (id companions included); for copying within this package. */
    Map<String, Object> rawValues() {
        return values;
    }

    public Object getPkValue() {
        DynamicProperty pk = dataEntityType == null ? null : dataEntityType.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return dataEntityType != null && (dataEntityType.getProperty(name) != null || companionOwner(name) != null);
    }

    // ------------------------------------------------------------------ get

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** Value of the property at this position of the type's property list. */
    public Object get(int index) {
        return get(dataEntityType.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty p = dataEntityType == null ? null : dataEntityType.getProperty(name);
        if (p != null) {
            return valueOf(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        DynamicComplexProperty owner = companionOwner(name);
        if (owner != null) {
            return refId(owner);
        }
        throw new IllegalArgumentException("Property '" + name + "' is not in entity type "
                + (dataEntityType == null ? null : dataEntityType.getName()));
    }

    private Object valueOf(DynamicProperty p) {
        String n = p.getName();
        Object v;
        if (values.containsKey(n)) {
            v = values.get(n);
        } else {
            v = p.createDefaultValue(this);
            if (v instanceof DynamicObjectCollection || v instanceof LocaleString) {
                values.put(n, v);
            }
        }
        if (v == null && p instanceof DynamicComplexProperty) {
            Object id = values.get(n + ID_SUFFIX);
            if (!isEmptyId(id)) {
                v = ReferenceLoader.load(((DynamicComplexProperty) p).getComplexType(this), id);
                values.put(n, v);
            }
        }
        return v;
    }

    private DynamicComplexProperty companionOwner(String name) {
        if (dataEntityType == null || !name.endsWith(ID_SUFFIX)) {
            return null;
        }
        DynamicProperty p = dataEntityType.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        return p instanceof DynamicComplexProperty ? (DynamicComplexProperty) p : null;
    }

    private Object refId(DynamicComplexProperty owner) {
        String idName = owner.getName() + ID_SUFFIX;
        Object ref = values.get(owner.getName());
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getPkValue();
        }
        Object id = values.get(idName);
        if (id == null) {
            DynamicProperty idProp = dataEntityType.getProperty(idName);
            id = idProp != null ? idProp.createDefaultValue(this) : null;
        }
        return id;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && (((String) id).isEmpty() || "0".equals(id)));
    }

    // ------------------------------------------------------------------ set

    public void set(String name, Object value) {
        DynamicProperty p = dataEntityType == null ? null : dataEntityType.getProperty(name);
        DynamicComplexProperty owner = companionOwner(name);
        if (owner != null) {
            Object id = idValue(owner, value);
            values.put(name, id);
            Object ref = values.get(owner.getName());
            if (ref instanceof DynamicObject && !sameId(((DynamicObject) ref).getPkValue(), id)) {
                values.remove(owner.getName());
            }
            return;
        }
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException("Property '" + name + "' is not in entity type "
                    + (dataEntityType == null ? null : dataEntityType.getName()));
        }
        if (p instanceof DynamicComplexProperty) {
            String idName = name + ID_SUFFIX;
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
                Object id = value == null ? null : ((DynamicObject) value).getPkValue();
                if (id == null) {
                    DynamicProperty idProp = dataEntityType.getProperty(idName);
                    id = idProp != null ? idProp.createDefaultValue(this) : null;
                }
                values.put(idName, id);
            } else {
                values.put(idName, idValue((DynamicComplexProperty) p, value));
                values.remove(name);
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty && value == null) {
            values.remove(name);
            return;
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(name, p.normalizeValue(value));
    }

    private static Object idValue(DynamicComplexProperty owner, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        DynamicObjectType refType = owner.getComplexType();
        DynamicProperty pk = refType == null ? null : refType.getPrimaryKey();
        Class<?> pkType = pk == null ? Long.class : pk.getPropertyType();
        if (pkType == Long.class || pkType == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                return Long.parseLong(((String) value).trim());
            }
        }
        return value;
    }

    private static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    // ------------------------------------------------------------------ typed getters

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) v;
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be read as a date: " + name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    // ------------------------------------------------------------------ conversions

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v.toString();
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(toLong(v));
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (dataEntityType == null ? "DynamicObject" : dataEntityType.getName()) + "(" + getPkValue() + ")";
    }
}
