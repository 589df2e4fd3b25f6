// Stand-in for the host platform: rich text editor control; holds its text.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
