// Stand-in for the host platform: create-time field of a bill (a date-time field).
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
