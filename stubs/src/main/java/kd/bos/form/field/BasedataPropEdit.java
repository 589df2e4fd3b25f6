// Stand-in for the host platform: edit showing a property of a base data field of the same form (refBasedataProp.refDisplayProp).
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {

    private String refBasedataProp;

    private String refDisplayProp;

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }
}
