// Stand-in for the host platform: tab container; records the active tab page (first page until one is activated).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Container {

    private String currentTab;

    public void activeTab(String tabPageKey) {
        this.currentTab = tabPageKey;
    }

    public String getCurrentTab() {
        if (currentTab == null) {
            for (Control c : getItems()) {
                if (c instanceof TabPage) {
                    return c.getKey();
                }
            }
        }
        return currentTab;
    }
}
