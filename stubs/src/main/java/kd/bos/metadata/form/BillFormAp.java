// Stand-in for the host platform: root layout item of a bill form.
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

public class BillFormAp extends ContainerAp<Container> {

    public BillFormAp() {
        setType("container");
    }
}
