// Stand-in for the host platform: group field edit.
package kd.bos.form.field;

public class GroupEdit extends BasedataEdit {
}
