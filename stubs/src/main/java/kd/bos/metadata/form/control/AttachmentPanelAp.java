// Stand-in for the host platform: layout metadata of an attachment panel.
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {

    public AttachmentPanelAp() {
        setType("attachmentpanel");
    }
}
