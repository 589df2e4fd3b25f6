// Stand-in for the host platform: layout metadata of a column group of an entry grid (grouped columns as child items).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {

    private String backColor;

    private String foreColor;

    public EntryFieldGroupAp() {
        setType("container");
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** Column group description: header, colours and the child columns under "children". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> col = super.createControl();
        col.put("dataIndex", getKey());
        if (getName() != null) {
            col.put("header", getName().getLocaleValue());
        }
        col.put("backcolor", backColor);
        col.put("forecolor", foreColor);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : getItems()) {
            children.add(item.createControl());
        }
        col.put("children", children);
        return col;
    }
}
