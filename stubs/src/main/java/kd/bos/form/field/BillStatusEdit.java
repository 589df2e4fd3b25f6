// Stand-in for the host platform: bill status field edit.
package kd.bos.form.field;

public class BillStatusEdit extends ComboEdit {
}
