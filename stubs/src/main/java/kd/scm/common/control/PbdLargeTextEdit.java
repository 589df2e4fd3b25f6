// Stand-in for the maker's scm common module: a text field edited in a pop-up form whose return data the callback writes back.
package kd.scm.common.control;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;

public class PbdLargeTextEdit {

    private final String fieldKey;
    private final IFormView view;
    private final String formId;
    private final Map<String, Object> openParams;
    private Consumer<ClosedCallBackEvent> closeCallBack;

    public PbdLargeTextEdit(String fieldKey, IFormView view, String formId, Map<String, Object> openParams) {
        this.fieldKey = fieldKey;
        this.view = view;
        this.formId = formId;
        this.openParams = openParams;
    }

    public void setCloseCallBack(Consumer<ClosedCallBackEvent> closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** The companion field holding the edited text's raw data. */
    public String getTagFieldKey() {
        return fieldKey + "_tag";
    }

    /** The entry holding the field, "" for a header field. */
    public String getEntryKey() {
        MainEntityType mainType = view.getModel().getDataEntityType();
        if (mainType.getProperties().containsKey(fieldKey)) {
            return "";
        }
        for (Map.Entry<String, EntityType> entity : mainType.getAllEntities().entrySet()) {
            if (entity.getValue() != mainType && entity.getValue().getProperties().containsKey(fieldKey)) {
                return entity.getKey();
            }
        }
        return "";
    }

    /** The field was clicked: opens the edit form modally with the open parameters. */
    public void click() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParams(openParams);
        fsp.setCloseCallBack(new CloseCallBack(this, fieldKey));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }

    /** The edit form was closed: hands its return data to the callback. */
    public void closedCallBack(ClosedCallBackEvent event) {
        if (closeCallBack != null) {
            closeCallBack.accept(event);
        }
    }
}
