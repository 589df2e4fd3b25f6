// Stand-in for the host platform: filter grid control; holds the entity it filters and the condition set on it.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;

    private final FilterGridState filterGridState = new FilterGridState();

    private String boundEntityNumber;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Rebinds the grid to the current entity; binding another entity drops the old condition. */
    public void bindData(Object bindingContext) {
        if (!java.util.Objects.equals(boundEntityNumber, entityNumber)) {
            filterGridState.filterCondition = null;
        }
        boundEntityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
