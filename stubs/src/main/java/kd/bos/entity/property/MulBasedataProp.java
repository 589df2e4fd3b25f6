// Stand-in for the host platform: multi-select base-data field: rows holding fbasedataid (referenced object) and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
