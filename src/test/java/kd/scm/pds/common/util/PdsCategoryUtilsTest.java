/*
 * Builds a three-level bd_materialgroup tree, with root 01 over 0101 over the leaves 010101 and
 * 010102, and checks how PdsCategoryUtils expands category ids along it and matches categories by
 * family. The first lookup fills the families map, and the match checks later read that same map,
 * so the lookup must run first.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

/** Material-category matching over the bd_materialgroup tree (PdsCategoryUtils). */
class PdsCategoryUtilsTest extends StandInTest {

    @Test
    void categoriesAreWalkedUpAndDownTheTreeAndMatchedPerFamily() {
        DynamicObject root = saved("bd_materialgroup", "number", "01", "level", 1);
        DynamicObject mid = saved("bd_materialgroup", "number", "0101", "level", 2, "parent", root);
        DynamicObject leafA = saved("bd_materialgroup", "number", "010101", "level", 3, "parent", mid);
        DynamicObject leafB = saved("bd_materialgroup", "number", "010102", "level", 3, "parent", mid);
        long r = root.getLong("id"), m = mid.getLong("id"), a = leafA.getLong("id"), b = leafB.getLong("id");

        Map<Long, Set<Long>> families = new HashMap<>();
        // A negative level walks upward from leaf a and returns child before parent (a, m, r). It
        // also stores that chain under a in families.
        assertEquals(List.of(a, m, r), PdsCategoryUtils.getAllCategoryIdsByLevel(List.of(a), -5, false, families));
        assertEquals(Set.of(a, m, r), families.get(a));
        assertEquals(List.of(r, m, a, b), PdsCategoryUtils.getAllCategoryIdsByLevel(List.of(r), 2, false));
        // With the last flag true, only categories on the given level are kept, here the two
        // level-3 leaves.
        assertEquals(List.of(a, b), PdsCategoryUtils.getAllCategoryIdsByLevel(List.of(r), 3, true));
        assertEquals(List.of(m), PdsCategoryUtils.getAllCategoryIdsByLevel(List.of(a), -2, true));

        // Root r matches a because r lies in a's recorded family, while sibling b does not.
        assertTrue(PdsCategoryUtils.isAllCategoryMatch(true, Set.of(r), Set.of(a), families));
        assertFalse(PdsCategoryUtils.isAllCategoryMatch(true, Set.of(b), Set.of(a), families));
        // With the flag true and no families, a alone cannot cover both a and b. With the flag
        // false, one shared id is enough.
        assertFalse(PdsCategoryUtils.isAllCategoryMatch(true, Set.of(a), Set.of(a, b), new HashMap<>()));
        assertTrue(PdsCategoryUtils.isAllCategoryMatch(false, new HashSet<>(Set.of(a)), Set.of(a, b), new HashMap<>()));
    }
}
