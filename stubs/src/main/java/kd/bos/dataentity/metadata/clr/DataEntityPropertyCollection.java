// Stand-in for the host platform: ordered property list of an entity type with lookup by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, IDataEntityProperty> byName = new HashMap<>();

    public DataEntityPropertyCollection() {
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName(), p);
        if (old != null) {
            super.remove(old);
        }
        return super.add(p);
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) o).getName());
        }
        return super.remove(o);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }
}
