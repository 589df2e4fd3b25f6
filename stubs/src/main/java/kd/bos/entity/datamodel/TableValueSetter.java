// Stand-in for the host platform: column-wise values of new entry rows for IDataModel.batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, Map<Integer, Object>> values = new LinkedHashMap<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            values.put(field, new LinkedHashMap<>());
        }
    }

    public void set(String field, Object value, int row) {
        values.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(row, value);
        count = Math.max(count, row + 1);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String field, int row) {
        Map<Integer, Object> column = values.get(field);
        return column == null ? null : (T) column.get(row);
    }

    /** Number of rows: highest row index set plus one. */
    public int getCount() {
        return count;
    }

    /** Field keys in the order they were first set. */
    public List<String> getFields() {
        return new ArrayList<>(values.keySet());
    }

    /** Whether a value (possibly null) was set for this field and row. */
    public boolean contains(String field, int row) {
        Map<Integer, Object> column = values.get(field);
        return column != null && column.containsKey(row);
    }
}
