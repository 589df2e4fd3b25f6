// Stand-in for the host platform: item class type field edit.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
