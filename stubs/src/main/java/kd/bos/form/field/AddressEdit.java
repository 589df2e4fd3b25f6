// Stand-in for the host platform: address field edit.
package kd.bos.form.field;

public class AddressEdit extends TextEdit {
}
