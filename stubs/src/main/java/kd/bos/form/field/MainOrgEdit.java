// Stand-in for the host platform: main organisation field edit.
package kd.bos.form.field;

public class MainOrgEdit extends OrgEdit {
}
