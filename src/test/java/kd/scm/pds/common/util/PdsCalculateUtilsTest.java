/*
 * Checks ranking, sorting, random picks and exception text. PdsCalculateUtils ranks groups by
 * summed field values, tests multiples and rounds by measure-unit settings. PdsSortUtils sorts
 * rows by a field list and turns a sorted map into ranks. RandomUtils picks subsets and new codes.
 * PdsExceptionUtil wraps exceptions and builds messages that follow the cause chain.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** Ranking, sorting, random picks and exception text (PdsCalculateUtils, PdsSortUtils, RandomUtils, PdsExceptionUtil). */
class PdsCalculateUtilsTest extends StandInTest {

    /**
     * Both precision fields get the same number, so any currency row can stand in for a value to
     * sum or sort.
     */
    private static DynamicObject cur(String number, int precision) {
        return create("bd_currency", "number", number, "amtprecision", precision, "priceprecision", precision);
    }

    @Test
    void groupsRankDenselyByTheirSumsAndOnlyTopRanksAreValid() {
        Map<String, List<DynamicObject>> groups = Map.of("A", List.of(cur("a1", 2), cur("a2", 3)),
                "B", List.of(cur("b", 10)), "C", List.of(cur("c", 10)), "D", List.of(cur("d", 1)));
        // sums of amtprecision: A 5, B 10, C 10, D 1; descending dense ranks 1 (B, C), 2 (A), 3 (D)
        Map<String, Map<String, Object>> ranks = PdsCalculateUtils.getRankMapFromGroupMap(groups, "amtprecision", true, 2);
        assertEquals(1, ranks.get("B").get("rank"));
        assertEquals(1, ranks.get("C").get("rank"));
        assertEquals(2, ranks.get("A").get("rank"));
        // The limit 2 makes only ranks 1 and 2 valid ("1"); rank 3 is marked "0".
        assertEquals("1", ranks.get("A").get("isvalid"));
        assertEquals(3, ranks.get("D").get("rank"));
        assertEquals("0", ranks.get("D").get("isvalid"));
        // The stored value is the group's sum, 2 + 3 = 5.
        assertEquals(new BigDecimal("5"), ranks.get("A").get("value"));
    }

    @Test
    void multipleNeedsZeroRemainderAndNonZeroDivisorAndUnitsRoundTheirOwnWay() {
        // 7.5 / 2.5 leaves no remainder; 7 / 2 leaves 1, and a zero divisor gives false instead of
        // throwing.
        assertTrue(PdsCalculateUtils.isMultiple(new BigDecimal("7.5"), new BigDecimal("2.5")));
        assertFalse(PdsCalculateUtils.isMultiple(new BigDecimal("7"), new BigDecimal("2")));
        assertFalse(PdsCalculateUtils.isMultiple(BigDecimal.ONE, BigDecimal.ZERO));

        BigDecimal v = new BigDecimal("1.235");
        // With precision 2, setting "1" rounds 1.235 half up to 1.24 and setting "2" cuts it to
        // 1.23.
        for (String[] c : new String[][] {{"1", "1.24"}, {"2", "1.23"}}) {
            DynamicObject unit = create("bd_measureunits", "precision", 2, "precisionaccount", c[0]);
            assertEquals(new BigDecimal(c[1]), PdsCalculateUtils.setScaleByUnit(unit, v));
        }
        // Setting "3" rounds up even a small excess: 1.201 at precision 1 gives 1.3.
        DynamicObject up = create("bd_measureunits", "precision", 1, "precisionaccount", "3");
        assertEquals(new BigDecimal("1.3"), PdsCalculateUtils.setScaleByUnit(up, new BigDecimal("1.201")));
    }

    @Test
    void rowsSortByFieldsInOrderWithDescending() {
        List<DynamicObject> rows = new ArrayList<>(List.of(cur("b", 2), cur("a", 2), cur("c", 4)));
        // c (4) comes first under descending amtprecision; a and b tie at 2 and fall back to
        // number ascending.
        ExtPluginContext ctx = PdsSortUtils.sortDynamicObjectList(rows, "amtprecision desc,number");
        assertTrue(ctx.isSucced());
        assertEquals(List.of("c", "a", "b"), rows.stream().map(r -> r.getString("number")).toList());

        Map<String, Integer> rank = PdsSortUtils.getRankFromSortedList(PdsSortUtils.mapSortByValue(
                Map.of("x", BigDecimal.ONE, "y", BigDecimal.TEN), true));
        assertEquals(Map.of("y", 1, "x", 2), rank);
    }

    @Test
    void randomPicksAreSubsetsAndCodesAreNewAndSized() {
        Set<Integer> all = Set.of(1, 2, 3, 4, 5, 6);
        Set<Integer> picked = RandomUtils.getRandomElement(all, 3);
        assertEquals(3, picked.size());
        assertTrue(all.containsAll(picked));

        Set<String> existing = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            // Each new code has the requested length and is added to the given set.
            assertEquals(2, RandomUtils.generateRandomCode(2, existing).length());
        }
        // Fifty distinct entries show that no code repeated an existing one.
        assertEquals(50, existing.size());
    }

    @Test
    void checkedExceptionsBecomeBizExceptionsAndCausesAreChained() {
        // A checked exception comes back as a KDBizException whose message is "datainvalid:"
        // followed by the cause text.
        RuntimeException wrapped = PdsExceptionUtil.e(new IOException("disk full"));
        assertTrue(wrapped instanceof KDBizException);
        assertEquals("datainvalid:disk full", wrapped.getMessage());

        Exception chain = new RuntimeException("save failed", new IllegalStateException("locked"));
        // The cause's message is appended after a full-width space and the "// 原因：" marker.
        assertEquals("save failed　// 原因：locked", PdsExceptionUtil.getCascadeMessage(chain));
        assertTrue(PdsExceptionUtil.toString(chain).startsWith("save failed　// 原因：locked"));
        // A blank message falls back to the exception's class name.
        assertEquals(IOException.class.getName(), PdsExceptionUtil.getMessage(new IOException(" ")));
    }
}
