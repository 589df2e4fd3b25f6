// Stand-in for the host platform: runtime column of a mobile table (key, caption, bound field, width).
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class MobTableColumn extends Control {

    private LocaleString name;

    private String mobTableField;

    private LocaleString width;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getMobTableField() {
        return mobTableField;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
