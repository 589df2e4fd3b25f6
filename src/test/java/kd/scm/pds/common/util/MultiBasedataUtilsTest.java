/*
 * Checks the multi-basedata helpers on the purorg field of pds_doctpl: writing ids, replacing
 * them, copying the collection to another object and reading ids back as a set or a list. It also
 * checks that PdsObjectValueUtils compares values according to the field type group passed in.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.constant.FieldTypeConstant;
import kd.scm.pds.common.testsupport.StandInTest;

/** Multi-basedata and data-object utilities (MultiBasedataUtils, util.DynamicObjectUtil, PdsObjectValueUtils). */
class MultiBasedataUtilsTest extends StandInTest {

    @Test
    void multiBasedataIdsAreReplacedAppendedCopiedAndCompared() {
        long o1 = saved("bos_org", "number", "O1").getLong("id");
        long o2 = saved("bos_org", "number", "O2").getLong("id");
        long o3 = saved("bos_org", "number", "O3").getLong("id");
        DynamicObject tpl = create("pds_doctpl");
        MultiBasedataUtils.setMultiBasedataForBillObj(tpl, new HashSet<>(Set.of(o1, o2)), "purorg");
        // Setting a single id replaces the earlier pair, so only o2 remains.
        MultiBasedataUtils.setMultiBasedataForBillObj(tpl, o2, "purorg");
        assertEquals(Set.of(o2), MultiBasedataUtils.getBasedataIdSet(tpl, "purorg"));

        // o2 is already present, and the result must list o2 only once and before o3.
        MultiBasedataUtils.setMultiBasedataForEntryRow(tpl, new HashSet<>(Set.of(o2, o3)), "purorg");
        assertEquals(List.of(o2, o3), MultiBasedataUtils.getBasedataIdList(tpl, "purorg"));

        DynamicObject copy = create("pds_doctpl");
        // Copying the row collection has to give the same ids in the same order on the second
        // object.
        DynamicObjectUtil.setMulBdData(copy, tpl.getDynamicObjectCollection("purorg"), "purorg");
        assertEquals(List.of(o2, o3), MultiBasedataUtils.getBasedataIdList(copy, "purorg"));
        assertEquals(List.of(o2, o3), DynamicObjectUtil.getMulId(copy.getDynamicObjectCollection("purorg")));

        // Multi-basedata values compare by their ids, so two separate collections holding o2 and
        // o3 are equal.
        assertTrue(PdsObjectValueUtils.isEqualObject(tpl.get("purorg"), copy.get("purorg"),
                FieldTypeConstant.MULBASEDATAEDIT));
        // Replacing the copy's ids with o1 alone must make the two values differ.
        MultiBasedataUtils.setMultiBasedataForBillObj(copy, o1, "purorg");
        assertFalse(PdsObjectValueUtils.isEqualObject(tpl.get("purorg"), copy.get("purorg"),
                FieldTypeConstant.MULBASEDATAEDIT));
    }

    @Test
    void valuesCompareByTheirFieldTypeGroup() {
        // Decimals compare by value, not scale, so 5.0 equals 5.00.
        assertTrue(PdsObjectValueUtils.isEqualObject(new BigDecimal("5.0"), new BigDecimal("5.00"),
                FieldTypeConstant.DECIMALEDIT));
        // A saved org and an object with id 0 are different basedata.
        assertTrue(PdsObjectValueUtils.isEqualObject(saved("bos_org", "number", "A"),
                create("bos_org", "id", 0L), FieldTypeConstant.BASEDATAEDIT) == false);
        assertTrue(PdsObjectValueUtils.isEqualObject("x", "x", FieldTypeConstant.TEXTEDIT));
        // For text fields null and "" are not treated as equal.
        assertFalse(PdsObjectValueUtils.isEqualObject(null, "", FieldTypeConstant.TEXTEDIT));
    }
}
