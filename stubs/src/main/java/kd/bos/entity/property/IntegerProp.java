// Stand-in for the host platform: integer field (default 0).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
