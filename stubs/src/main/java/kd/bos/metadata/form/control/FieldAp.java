// Stand-in for the host platform: layout metadata of a field control, with the entity field it shows.
package kd.bos.metadata.form.control;

import kd.bos.form.control.ControlFactory;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;

    public FieldAp() {
        setType("field");
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** Key of the entry the field belongs to; null for a header field. */
    protected String getEntryKey() {
        return null;
    }

    /** Builds the field edit typed by the field's type (basedata -> BasedataEdit, combo -> ComboEdit ...). */
    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = ControlFactory.createFieldEdit(field == null ? null : field.getFieldType());
        initControl(edit);
        edit.setEntryKey(getEntryKey());
        edit.setEntryControlKey(getEntryKey());
        if (edit instanceof BasedataPropEdit && field instanceof BasedataPropField) {
            BasedataPropField bpf = (BasedataPropField) field;
            ((BasedataPropEdit) edit).setRefBasedataProp(bpf.getRefBaseFieldId());
            ((BasedataPropEdit) edit).setRefDisplayProp(bpf.getRefDisplayProp());
        }
        return edit;
    }
}
