// Stand-in for the host platform: city field edit.
package kd.bos.form.field;

public class CityEdit extends BasedataEdit {
}
