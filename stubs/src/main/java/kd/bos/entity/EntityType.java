// Stand-in for the host platform: entity type of a form/bill or of its entries (a dynamic type with property lookup).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
