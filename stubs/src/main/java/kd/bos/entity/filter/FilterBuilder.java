// Stand-in for the host platform: turns a FilterCondition on an entity into QFilters and a readable script.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;
    private String script = "";

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds one QFilter per row and joins them left to right by each row's logic. */
    public void buildFilter() {
        qFilters.clear();
        qFilter = null;
        StringBuilder sb = new StringBuilder();
        if (condition == null || condition.getFilterRow() == null) {
            script = "";
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            Object value;
            if (op.equals("in") || op.equals("not in")) {
                value = new ArrayList<>(values);
            } else if (op.equals("is null") || op.equals("is not null")) {
                value = null;
            } else {
                value = values.isEmpty() ? null : values.get(0);
                if ((op.equals("like") || op.equals("not like")) && value != null && !value.toString().contains("%")) {
                    value = "%" + value + "%";
                }
            }
            // Each row's compare type is used as raw QFilter operator text, and the field name is
            // passed through unchanged; entityType is read only for the description. The
            // platform's builder instead resolves each row's field and compare type through the
            // entity's metadata.
            QFilter filter = new QFilter(row.getFieldName(), op, value);
            qFilters.add(filter);
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            if (qFilter == null) {
                qFilter = new QFilter(row.getFieldName(), op, value);
            } else if (or) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
            if (sb.length() > 0) {
                sb.append(or ? " OR " : " AND ");
            }
            sb.append(row.getFieldName()).append(' ').append(op);
            if (value != null) {
                sb.append(' ').append(value instanceof String ? "'" + value + "'" : value);
            }
        }
        script = sb.toString();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** {script, description}; the description names the entity the condition is on. */
    public String[] buildFilterScript() {
        String entity = entityType == null ? "" : entityType.getName();
        return new String[] {script, script.isEmpty() ? "" : entity + ": " + script};
    }
}
