// Stand-in for the host platform: attachment field metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {

    public AttachmentField() {
        setFieldType("attachment");
    }
}
