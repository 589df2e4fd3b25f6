// Stand-in for the host platform: base data (F7) field edit.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
