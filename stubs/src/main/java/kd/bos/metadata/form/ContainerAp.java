// Stand-in for the host platform: layout metadata of a container control with its child items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp<T extends Control> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Builds the container and, for a Container runtime control, its child controls. */
    @Override
    public T buildRuntimeControl() {
        T c = super.buildRuntimeControl();
        if (c instanceof Container) {
            for (ControlAp<?> item : items) {
                ((Container) c).getItems().add(item.buildRuntimeControl());
            }
        }
        return c;
    }
}
