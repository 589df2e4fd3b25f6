// Stand-in for the host platform: property referencing one other data entity (base data, user, org ...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** Type of the object referenced from this row (the same for every row unless a subclass decides per row). */
    public DynamicObjectType getComplexType(DynamicObject owner) {
        return getComplexType();
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
