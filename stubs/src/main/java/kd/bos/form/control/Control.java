// Stand-in for the host platform: a form control, a plain object holding its key, its view and recorded display state.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected String key;

    protected IFormView view;

    private boolean visible = true;

    private boolean enable = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
