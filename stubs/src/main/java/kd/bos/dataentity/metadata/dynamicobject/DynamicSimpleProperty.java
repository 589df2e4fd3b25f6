// Stand-in for the host platform: property holding a plain value (text, number, date, boolean) with a default.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {

    private Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    @Override
    public Object normalizeValue(Object value) {
        Class<?> t = getPropertyType();
        if (value instanceof Number && t != null && !t.isInstance(value)) {
            Number n = (Number) value;
            if (t == BigDecimal.class) {
                return new BigDecimal(n.toString());
            } else if (t == Long.class || t == long.class) {
                return n.longValue();
            } else if (t == Integer.class || t == int.class) {
                return n.intValue();
            }
        }
        return value;
    }
}
