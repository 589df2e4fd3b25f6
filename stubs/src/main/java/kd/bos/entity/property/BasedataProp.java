// Stand-in for the host platform: base-data field: holds the referenced object, its id companion "x_id" holds the id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataLoader;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Type of the referenced entity, read from its metadata file on first use. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null && MetadataLoader.exists(baseEntityId)) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }

    /** The "number" property of the referenced type (the field an import matches on). */
    public IDataEntityProperty getNumbProp() {
        DynamicObjectType t = getComplexType();
        return t == null ? null : t.getProperty("number");
    }

    public DynamicSimpleProperty createRefIDProp() {
        PKFieldProp p = new PKFieldProp(true);
        p.setName(getName() + "_id");
        return p;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
