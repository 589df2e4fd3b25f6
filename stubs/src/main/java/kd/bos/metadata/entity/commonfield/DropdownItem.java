// Stand-in for the host platform: dropdown item of a bar item (key, title, subtitle).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {

    private String key;

    private LocaleString title;

    private LocaleString subTitle;

    public DropdownItem(String key, LocaleString title, LocaleString subTitle) {
        this.key = key;
        this.title = title == null ? new LocaleString(key) : title;
        this.subTitle = subTitle == null ? new LocaleString("") : subTitle;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getSubTitle() {
        return subTitle;
    }
}
