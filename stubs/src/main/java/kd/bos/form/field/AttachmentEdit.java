// Stand-in for the host platform: attachment field edit.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
}
