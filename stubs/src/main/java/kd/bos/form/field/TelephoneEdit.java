// Stand-in for the host platform: telephone field edit.
package kd.bos.form.field;

public class TelephoneEdit extends TextEdit {
}
