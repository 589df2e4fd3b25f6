// Stand-in for the host platform: text field edit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
