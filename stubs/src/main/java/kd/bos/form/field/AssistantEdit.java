// Stand-in for the host platform: assistant data field edit.
package kd.bos.form.field;

public class AssistantEdit extends BasedataEdit {
}
