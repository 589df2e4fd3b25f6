// Stand-in for the host platform: user field edit.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
