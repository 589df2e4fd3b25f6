// Stand-in for the host platform: layout metadata of a column (field) of an entry grid.
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {

    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    protected String getEntryKey() {
        return entryKey;
    }

    /** Grid column description: dataIndex, header, editor (type, length limits for text), width, lock. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> col = super.createControl();
        col.put("dataIndex", getKey());
        if (getName() != null) {
            col.put("header", getName().getLocaleValue());
        }
        Map<String, Object> editor = new java.util.LinkedHashMap<>();
        String type = getField() == null ? "text" : getField().getFieldType();
        editor.put("type", type);
        if ("text".equals(type)) {
            // The length limits are fixed at 0 and 255 here whatever the field says, whereas the
            // platform takes them from the text field's own settings.
            editor.put("minlength", 0);
            editor.put("maxlength", 255);
        }
        if (getField() instanceof kd.bos.metadata.entity.commonfield.DecimalField) {
            editor.put("scale", ((kd.bos.metadata.entity.commonfield.DecimalField) getField()).getScale());
        }
        if (getField() instanceof kd.bos.metadata.entity.commonfield.TextField) {
            editor.put("editstyle", ((kd.bos.metadata.entity.commonfield.TextField) getField()).getEditStyle());
        }
        col.put("editor", editor);
        if (getWidth() != null) {
            col.put("width", getWidth().getLocaleValue());
        }
        if (getLock() != null) {
            col.put("lock", getLock());
        }
        col.put("fireupdevt", isFireUpdEvt());
        return col;
    }
}
