// Stand-in for the host platform: a saved filter-grid condition: rows of field, operator, values and and/or logic (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public static class SimpleFilterRow {

        private String fieldName;
        /** Operator as QFilter takes it: =, !=, >, >=, <, <=, in, not in, like, is null, is not null ... */
        private String compareType;
        private List<Object> value = new ArrayList<>();
        /** How the row joins the rows before it: "and" (default) or "or". */
        private String logic;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
