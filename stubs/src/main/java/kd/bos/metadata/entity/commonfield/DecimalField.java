// Stand-in for the host platform: decimal field metadata with its scale.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {

    private int scale = 2;

    public DecimalField() {
        setFieldType("decimal");
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
