/*
 * Verifies working-day checks against an org's bd_workcalendar and the date-difference helpers.
 * One calendar with a holiday row (datetype "2") and a working-Saturday row (datetype "1") drives
 * isWorkDay and getWorkCalendarList. Fixed millisecond offsets drive the text, hour and
 * before-date checks.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

/** Dates and working calendars (SrcDateUtils over the work-calendar service). */
class SrcDateUtilsTest extends StandInTest {

    /**
     * Parses in the default time zone, so every date in these tests shares one zone.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    @Test
    void workDaysFollowTheOrgsCalendar() throws Exception {
        DynamicObject org = saved("bos_org", "number", "O1");
        DynamicObject calendar = create("bd_workcalendar", "org", org);
        DynamicObject holiday = calendar.getDynamicObjectCollection("dateentry").addNew();
        holiday.set("workdate", day("2024-05-01 00:00:00"));
        holiday.set("datetype", "2");
        DynamicObject workSaturday = calendar.getDynamicObjectCollection("dateentry").addNew();
        workSaturday.set("workdate", day("2024-05-11 00:00:00"));
        workSaturday.set("datetype", "1");
        save(calendar);
        long orgId = org.getLong("id");

        assertFalse(SrcDateUtils.isWorkDay(orgId, day("2024-05-01 10:00:00")));
        assertTrue(SrcDateUtils.isWorkDay(orgId, day("2024-05-11 10:00:00")));
        // Seven entries: the range counts whole days from the first to the seventh inclusive,
        // though it starts late on the first and ends early on the seventh.
        assertEquals(7, SrcDateUtils.getWorkCalendarList(orgId, day("2024-05-01 23:00:00"), day("2024-05-07 01:00:00")).size());
    }

    @Test
    void differencesAreSpelledOutAndCountedInHours() throws Exception {
        Date begin = day("2024-05-01 08:00:00");
        // 90,061,000 ms is 86,400,000 (1 day) + 3,600,000 (1 h) + 60,000 (1 min) + 1,000 (1 s),
        // which the expected text spells out; reversing the arguments gives an empty string.
        Date end = new Date(begin.getTime() + 90_061_000L);
        assertEquals("1天1小时1分钟1秒", SrcDateUtils.getDateDiffer(begin, end));
        assertEquals("", SrcDateUtils.getDateDiffer(end, begin));
        // 5,400,000 ms is 1.5 hours, returned at scale 2 as 1.50; isBeforeDateTo is expected true
        // even though the first time is later on the same day as the second.
        assertEquals(new BigDecimal("1.50"), SrcDateUtils.getDateDifferHours(begin, new Date(begin.getTime() + 5_400_000L)));
        assertTrue(SrcDateUtils.isBeforeDateTo(day("2024-05-02 23:59:00"), day("2024-05-02 00:00:00")));
    }
}
