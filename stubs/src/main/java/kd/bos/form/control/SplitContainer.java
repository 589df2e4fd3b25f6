// Stand-in for the host platform: split container control; records collapsed sides and minimum sub-container width.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    private final Map<SplitDirection, Boolean> flexStatus = new EnumMap<>(SplitDirection.class);

    private int subContainerMinWidth = -1;

    public void changeFlexStatus(SplitDirection direction, boolean collapsed) {
        flexStatus.put(direction, collapsed);
    }

    public void setSubContainerMinWidth(int width) {
        this.subContainerMinWidth = width;
    }
}
