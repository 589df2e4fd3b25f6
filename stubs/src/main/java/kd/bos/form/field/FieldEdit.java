// Stand-in for the host platform: edit control bound to one entity field; records must-input and knows its property.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;

    private String entryControlKey;

    private IDataModel model;

    private IDataEntityProperty property;

    private boolean mustInput;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    public IDataModel getModel() {
        if (model == null && view != null) {
            return view.getModel();
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    /** The entity property of this field: the one given at creation, else looked up by key in the model's entity type. */
    public IDataEntityProperty getProperty() {
        if (property == null && key != null) {
            IDataModel m = getModel();
            if (m != null && m.getDataEntityType() != null) {
                property = m.getDataEntityType().findProperty(key);
            }
        }
        return property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
