// Stand-in for the host platform: quantity field edit.
package kd.bos.form.field;

public class QtyEdit extends DecimalEdit {
}
