// Stand-in for the host platform: text field metadata; edit style 1 = button, 2 = text with button.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    private int editStyle;

    public TextField() {
        setFieldType("text");
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
