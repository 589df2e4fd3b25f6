// Stand-in for the host platform: item class (multi-type base data) field edit.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
