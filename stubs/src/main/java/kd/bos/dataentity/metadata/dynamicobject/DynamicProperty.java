// Stand-in for the host platform: base of all properties of a dynamic entity type (name, caption, value type, owner).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private LocaleString displayName;
    private Class<?> propertyType;
    private DynamicObjectType parent;
    private boolean dbIgnore;
    private String alias = "";

    protected DynamicProperty() {
    }

    protected DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Value a new data entity holds for this property before anything is set; null when none. */
    public Object createDefaultValue(DynamicObject owner) {
        return null;
    }

    /** Converts a value given to DynamicObject.set into the form this property stores. */
    public Object normalizeValue(Object value) {
        return value;
    }

    @Override
    public DynamicProperty clone() {
        try {
            DynamicProperty p = (DynamicProperty) super.clone();
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
