// Stand-in for the host platform: material field edit.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
