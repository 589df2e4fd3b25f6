// Stand-in for the host platform: deep copy of data entities (entry rows copied, base-data references shared).
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityType dt, Object dataEntity) {
        return copy((DynamicObject) dataEntity, (DynamicObjectType) dt, null);
    }

    public Object clone(Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        return copy(src, src.getDynamicObjectType(), null);
    }

    private DynamicObject copy(DynamicObject src, DynamicObjectType type, Object parent) {
        DynamicObject c = new DynamicObject(type);
        c.setParent(parent);
        DynamicProperty pk = type == null ? null : type.getPrimaryKey();
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            String name = e.getKey();
            DynamicProperty p = type == null ? null : type.getProperty(name);
            if (onlyDbProperty && p != null && p.isDbIgnore()) {
                continue;
            }
            if (clearPrimaryKeyValue && p != null && p == pk) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, row.getDynamicObjectType(), c));
                }
                v = copyRows;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap(((LocaleString) v).toMap());
            }
            c.rawValues().put(name, v);
        }
        return c;
    }
}
