// Stand-in for the host platform: one row of a mobile table, cell values in column order, addressable by column key or index.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

public class MobTableRowData {

    private final int rowIndex;

    private final List<String> keys;

    private final List<Object> values;

    public MobTableRowData(int rowIndex, List<String> keys) {
        this.rowIndex = rowIndex;
        this.keys = new ArrayList<>(keys);
        this.values = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            values.add(null);
        }
    }

    public void setValue(String key, Object value) {
        int idx = keys.indexOf(key);
        if (idx < 0) {
            throw new IllegalArgumentException("no column " + key);
        }
        values.set(idx, value);
    }

    public void setValue(int index, Object value) {
        values.set(index, value);
    }

    public Object getValue(String key) {
        int idx = keys.indexOf(key);
        return idx < 0 ? null : values.get(idx);
    }

    public Object getValue(int index) {
        return values.get(index);
    }
}
