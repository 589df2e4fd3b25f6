// Stand-in for the host platform: date-time field edit.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
