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

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
