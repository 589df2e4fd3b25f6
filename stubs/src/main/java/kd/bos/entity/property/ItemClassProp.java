// Stand-in for the host platform: base-data field whose referenced entity is named by another field of the row (typePropName).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataLoader;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The entity named by the row's type field. */
    @Override
    public DynamicObjectType getComplexType(DynamicObject owner) {
        String entity = typePropName == null || owner == null ? null : owner.getString(typePropName);
        if (entity == null || entity.isEmpty() || !MetadataLoader.exists(entity)) {
            return getComplexType();
        }
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
