// Stand-in for the host platform: entity type of a form, bill or base data, with its entries and sub-entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and every entry and sub-entry type under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item instanceof EntityType) {
                    collect((EntityType) item, all);
                }
            }
        }
    }

    /** A field of the header or of any entry; "entry.field" names the entry. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        Map<String, EntityType> all = getAllEntities();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType t = all.get(name.substring(0, dot));
            if (t != null) {
                return t.getProperty(name.substring(dot + 1));
            }
        }
        for (EntityType t : all.values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
