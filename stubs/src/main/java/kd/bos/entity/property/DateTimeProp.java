// Stand-in for the host platform: date-time field with its display format.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends DateProp {

    @Override
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
