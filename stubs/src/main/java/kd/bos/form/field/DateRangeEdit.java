// Stand-in for the host platform: date range field edit (listed as <key>from / <key>to).
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
