// Stand-in for the host platform: list of data entities of one item type (entry rows, query rows) that knows its parent.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public int getRowCount() {
        return size();
    }

    /** Appends a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = dynamicObjectType.createInstance();
        add(row);
        return row;
    }

    private void adopt(DynamicObject row, int seq) {
        if (row == null) {
            return;
        }
        if (parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        DynamicObjectType t = row.getDynamicObjectType();
        DynamicProperty seqProp = t == null ? null : t.getProperty("seq");
        if (seqProp != null && row.getInt("seq") == 0) {
            row.set("seq", seq);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size() + 1);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index + 1);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
