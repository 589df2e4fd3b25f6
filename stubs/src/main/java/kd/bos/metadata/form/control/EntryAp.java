// Stand-in for the host platform: layout metadata of an entry grid; its items are the grid's columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<EntryGrid> {

    private final List<String> subEntryKeys = new ArrayList<>();

    public EntryAp() {
        setType("entrygrid");
    }

    /** Keys of the sub-entries whose grids hang under this entry. */
    public List<String> getSubEntryKeys() {
        return subEntryKeys;
    }

    /** Builds the grid with one column control per field item (groups flattened) and its sub-entry keys. */
    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        initControl(grid);
        addColumns(grid, getItems());
        grid.getSubEntryGrids().addAll(subEntryKeys);
        return grid;
    }

    private static void addColumns(EntryGrid grid, List<ControlAp<?>> items) {
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                addColumns(grid, ((ContainerAp<?>) item).getItems());
            } else {
                grid.getItems().add(item.buildRuntimeControl());
            }
        }
    }

    /** Grid description: id and "columns" (one map per column, groups with "children"). */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : getItems()) {
            columns.add(item.createControl());
        }
        map.put("columns", columns);
        return map;
    }
}
