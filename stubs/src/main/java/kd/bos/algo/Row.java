// Stand-in for the host platform: one row of a DataSet, values by selected field name.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("Field not in row: " + field);
        }
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
