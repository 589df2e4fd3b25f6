// Stand-in for the host platform: decimal field edit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
