// Stand-in for the host platform: integer field edit.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
