// Stand-in for the host platform: amount field edit.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
