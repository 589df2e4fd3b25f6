// Stand-in for the host platform: entity type of dynamic data entities (named property list, primary key, parent type).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) property).getItemType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    /** Copy with its own property objects; entry (collection) item types are copied too, referenced types are shared. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.primaryKey = null;
        List<IDataEntityProperty> props = new ArrayList<>(properties);
        for (IDataEntityProperty p : props) {
            DynamicProperty pc = ((DynamicProperty) p).clone();
            if (pc instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) pc;
                if (cp.getItemType() != null) {
                    DynamicObjectType item = (DynamicObjectType) cp.getItemType().clone();
                    item.setParent(copy);
                    cp.setItemType(item);
                }
            }
            copy.addProperty(pc);
            if (p == primaryKey) {
                copy.primaryKey = pc;
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
