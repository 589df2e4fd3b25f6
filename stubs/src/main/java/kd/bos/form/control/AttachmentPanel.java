// Stand-in for the host platform: attachment panel control; holds the attachment rows (maps) bound to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachmentData = attachments == null ? new ArrayList<>() : new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
