// Stand-in for the host platform: layout metadata of a toolbar (its bar items are the child items).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Toolbar;
import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Toolbar> {

    public ToolbarAp() {
        setType("toolbar");
    }
}
