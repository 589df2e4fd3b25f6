// Stand-in for the host platform: e-mail field edit.
package kd.bos.form.field;

public class EmailEdit extends TextEdit {
}
