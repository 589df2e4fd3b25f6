// Stand-in for the host platform: combo (drop-down) field: text value chosen from its items; a multi-select combo joins values with commas.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {

    private List<ValueMapItem> comboItems = new ArrayList<>();
    private boolean multiple;

    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /** Caption of the item with this value; null when no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }

    /** True when an item has this value (for a multi-select combo: every comma-separated value). */
    public boolean isExistItem(String value) {
        if (value == null) {
            return false;
        }
        for (String v : multiple ? value.split(",") : new String[] {value}) {
            boolean found = multiple && v.isEmpty();
            for (ValueMapItem item : comboItems) {
                found |= v.equals(item.getValue());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
