// Stand-in for the host platform: layout metadata of a button.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Control> {

    private String operationKey;

    public ButtonAp() {
        setType("button");
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
