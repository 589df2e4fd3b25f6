// Stand-in for the host platform: combo field edit; records the combo items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
