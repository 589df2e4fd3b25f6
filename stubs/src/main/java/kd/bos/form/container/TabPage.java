// Stand-in for the host platform: tab page container; records its title text.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
    }

    public LocaleString getText() {
        return text;
    }
}
