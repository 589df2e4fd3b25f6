// Stand-in for the host platform: date field edit.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
