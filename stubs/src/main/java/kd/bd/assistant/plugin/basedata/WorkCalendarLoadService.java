// Stand-in for the host's base-data module: an org's work calendar per day from stored bd_workcalendar rows, weekends off where none is stored.
package kd.bd.assistant.plugin.basedata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkCalendarLoadService {

    private static final String WORKDAY = "1";
    private static final String RESTDAY = "2";

    /** One map per day from..to ("yyyy-MM-dd"): workDate and dateType ("1" = working day). */
    public static List<Map<String, String>> loadWorkCalendar(Map<String, String> param, String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> stored = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_workcalendar", "dateentry.workdate,dateentry.datetype",
                new QFilter("org", "=", Long.parseLong(param.get("org"))).toArray())) {
            if (row.getDate("dateentry.workdate") != null) {
                stored.put(format.format(row.getDate("dateentry.workdate")), row.getString("dateentry.datetype"));
            }
        }
        List<Map<String, String>> days = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        try {
            day.setTime(format.parse(from));
            last.setTime(format.parse(to));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Dates must be yyyy-MM-dd: " + from + ", " + to, e);
        }
        while (!day.after(last)) {
            String date = format.format(day.getTime());
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            String type = stored.getOrDefault(date,
                    weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? RESTDAY : WORKDAY);
            Map<String, String> entry = new HashMap<>(2);
            entry.put("workDate", date);
            entry.put("dateType", type);
            days.add(entry);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }
}
