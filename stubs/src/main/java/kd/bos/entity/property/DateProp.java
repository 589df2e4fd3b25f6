// Stand-in for the host platform: date field (java.util.Date, default null) with its display format.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {

    public DateProp() {
        setPropertyType(Date.class);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
