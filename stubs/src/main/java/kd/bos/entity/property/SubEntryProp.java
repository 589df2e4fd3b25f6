// Stand-in for the host platform: sub-entry field: rows of a sub-entry type under each entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
