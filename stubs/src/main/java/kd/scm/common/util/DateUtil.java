// Stand-in for the maker's scm common module: date arithmetic, day bounds and text conversion.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date addMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static String date2str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
    }

    public static Date string2date(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + text, e);
        }
    }

    public static Date formatStartDate(Date date) {
        return dayBound(date, 0, 0, 0, 0);
    }

    public static Date formatEndDate(Date date) {
        return dayBound(date, 23, 59, 59, 999);
    }

    private static Date dayBound(Date date, int hour, int minute, int second, int milli) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, milli);
        return cal.getTime();
    }
}
