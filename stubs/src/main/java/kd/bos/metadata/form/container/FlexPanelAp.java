// Stand-in for the host platform: layout metadata of a flex panel container.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    public FlexPanelAp() {
        setType("flexpanel");
    }
}
