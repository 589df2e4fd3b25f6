// Stand-in for the host platform: layout metadata of a vector icon.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Control> {

    public VectorAp() {
        setType("vector");
    }
}
