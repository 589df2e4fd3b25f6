// Stand-in for the host platform: multi-select combo field edit.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
