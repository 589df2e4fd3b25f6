// Stand-in for the host platform: measure unit field edit.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
