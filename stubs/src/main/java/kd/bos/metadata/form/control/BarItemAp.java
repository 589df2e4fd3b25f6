// Stand-in for the host platform: layout metadata of a toolbar item, with its dropdown items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;

public class BarItemAp extends ButtonAp {

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public BarItemAp() {
        setType("baritem");
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
