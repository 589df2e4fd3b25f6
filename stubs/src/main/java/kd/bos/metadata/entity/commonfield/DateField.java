// Stand-in for the host platform: date field metadata.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<Object> {

    public DateField() {
        setFieldType("date");
    }
}
