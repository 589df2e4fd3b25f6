// Stand-in for the host platform: check box field metadata with its default value.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {

    private boolean defValue;

    public CheckBoxField() {
        setFieldType("boolean");
    }

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }
}
