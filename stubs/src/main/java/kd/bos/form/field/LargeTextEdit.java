// Stand-in for the host platform: large text field edit.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
