// Stand-in for the host platform: multi base data field edit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
