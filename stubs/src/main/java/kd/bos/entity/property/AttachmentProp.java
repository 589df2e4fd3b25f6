// Stand-in for the host platform: attachment field: a multi-basedata field whose rows reference attachments.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
