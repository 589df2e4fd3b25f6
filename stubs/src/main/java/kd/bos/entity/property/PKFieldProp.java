// Stand-in for the host platform: primary-key property ("id" of an entity) or the id companion "x_id" of a base-data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PKFieldProp extends DynamicSimpleProperty {

    private boolean refId;

    public PKFieldProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    public PKFieldProp(boolean refId) {
        this();
        this.refId = refId;
    }

    /** True for the id companion of a base-data field. */
    public boolean isRefId() {
        return refId;
    }
}
