/*
 * Checks that PdsSourcePlanUtils.updatePlan records actual progress on a project's plan row whose
 * plan item's business node points at the reported entity. Repeated reports widen the actual begin
 * and end dates, the derived differences are recomputed, and the last report's bill id is kept. A
 * report with null dates clears the actuals again, and rows of other projects or other entities
 * are never touched.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

/** Source-plan progress (PdsSourcePlanUtils.updatePlan). */
class PdsSourcePlanUtilsTest extends StandInTest {

    /**
     * Converts days to a Date counted from the epoch, so day(9.5) is 9.5 × 86 400 000 ms and half
     * days can be tested.
     */
    private static Date day(double d) {
        return new Date((long) (d * 86400000L));
    }

    private static DynamicObject reload(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "src_planitemf7");
    }

    private static void assertDecimal(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so 8.5 and 8.50 both pass, and the field name labels any
        // failure.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void actualDatesWidenAndDifferencesFollow() {
        DynamicObject node = saved("pds_biznode", "bizobject", saved("bos_entityobject", "id", "src_decision",
                "number", "src_decision"));
        DynamicObject item = saved("src_planitem", "biznode", node);
        DynamicObject project = saved("src_project");
        DynamicObject row = saved("src_planitemf7", "project", project, "planitem", item, "enddate", day(10),
                "hours", 10, "begindate2", day(2));
        DynamicObject other = saved("src_planitemf7", "project", saved("src_project"), "planitem", item, "hours", 10);
        long pid = project.getLong("id");

        // The second report (days 3 to 5) lies inside the first (days 1 to 9.5), so the stored
        // range stays 1 to 9.5, and day 1 also replaces the earlier actual begin of day 2.
        PdsSourcePlanUtils.updatePlan(pid, "src_decision", day(1), day(9.5), true, 77L, "src_decision", null);
        PdsSourcePlanUtils.updatePlan(pid, "src_decision", day(3), day(5), true, 78L, "src_decision", null);
        DynamicObject done = reload(row);
        assertEquals(day(1), done.getDate("begindate2"));
        assertEquals(day(9.5), done.getDate("enddate2"));
        // hours2 is 8.5, the span from day 1 to day 9.5. timediff is the planned 10 less 8.5,
        // which is 1.5. diffrate is 1.5 as a percent of 10, which is 15. plandiff is the planned
        // end on day 10 less the actual end on day 9.5, which is 0.5.
        assertDecimal("8.5", done, "hours2");
        assertDecimal("1.5", done, "timediff");
        assertDecimal("15", done, "diffrate");
        assertDecimal("0.5", done, "plandiff");
        assertEquals(78L, done.getLong("srcbillid"));
        assertNull(reload(other).getDate("enddate2"));

        // src_compete matches no business node of this plan item, so the row keeps its begin date.
        PdsSourcePlanUtils.updatePlan(pid, "src_compete", day(1), day(2), false, 0L, null, null);
        assertEquals(day(1), reload(row).getDate("begindate2"));
        // Null dates with the flag false reopen the row: the actual begin, the hours and the
        // source bill id are cleared.
        PdsSourcePlanUtils.updatePlan(pid, "src_decision", null, null, false, 0L, null, null);
        DynamicObject reopened = reload(row);
        assertNull(reopened.getDate("begindate2"));
        assertNull(reopened.get("hours2"));
        assertEquals(0L, reopened.getLong("srcbillid"));
    }
}
