// Stand-in for the host platform: organisation field edit.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
