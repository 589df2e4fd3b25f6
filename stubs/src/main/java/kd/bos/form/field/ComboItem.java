// Stand-in for the host platform: one option of a combo control (caption, value, visibility, image key).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one combo option: a new item starts visible, with caption, value and image key null until
 * set.
 */
public class ComboItem {

    private LocaleString caption;

    private String value;

    private boolean itemVisible = true;

    private String imageKey;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
