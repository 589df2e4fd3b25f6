// Stand-in for the host platform: layout metadata of one form control (id, key, caption, parent, visibility, type), read from the metadata file.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.ControlFactory;

public class ControlAp<T extends Control> {

    private String id;

    private String key;

    private LocaleString name;

    private String parentId;

    private int visibleValue = -1;

    private boolean hidden;

    private String type;

    private String text;

    private LocaleString width;

    private String lock;

    private boolean fireUpdEvt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** 0 = invisible in every status; -1 (default) = visible. */
    public int getVisibleValue() {
        return visibleValue;
    }

    public void setVisibleValue(int visibleValue) {
        this.visibleValue = visibleValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** Builds the runtime control of this layout item (typed by the layout type), without a view. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Control c = ControlFactory.createByType(type);
        initControl(c);
        return (T) c;
    }

    protected void initControl(Control c) {
        c.setKey(key);
        if (visibleValue == 0 || hidden) {
            c.setVisible(false);
        }
        if (text != null && c instanceof kd.bos.form.control.Label) {
            ((kd.bos.form.control.Label) c).setText(text);
        }
    }

    /** Client-side description of this control (used for grid columns). */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        map.put("type", type);
        if (name != null) {
            map.put("caption", name.getLocaleValue());
        }
        if (visibleValue == 0 || hidden) {
            map.put("vi", 0);
        }
        return map;
    }
}
